package io.evvitra.support.feature.activity

import androidx.compose.runtime.Composable

/**
 * JVM Virtual class to handle singleton for composable functions.
 */
internal object ComposableSingletonsActivityEmptyStateKt {
  /**
   * One shared lambda instance, reused across recompositions rather than reallocated.
   */
  val titleBlockContent: @Composable () -> Unit = {
    TitleBlock()
  }
}
