/*
 * Holds the empty-state list item as one shared composable lambda that fills the lazy list's
 * parent and is padded at the bottom.
 */
package io.evvitra.support.feature.activity

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * JVM Virtual class to handle singleton for composable functions.
 */
internal object ComposableSingletonsActivityScreenKt {
  val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    ActivityEmptyState(Modifier.fillParentMaxSize().padding(bottom = 96.dp))
  }
}
