/*
 * Voice-message icons, each given a stroke width, a fill flag and path strings, and built into an
 * ImageVector on demand.
 */
package io.evvitra.support.feature.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** Иконки голосовых сообщений. */
enum class VoiceGlyph(private val strokeWidth: Float, private val filled: Boolean, private val pathData: List<String>) {
  Mic(2f, false, listOf(
    "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3z",
    "M19 10v2a7 7 0 0 1-14 0v-2",
    "M12 19v3",
  )),
  /**
   * Filled icons use zero stroke; the stroked ones use width 2 and no fill.
   */
  Play(0f, true, listOf("M8 5v14l11-7z")),
  Pause(0f, true, listOf("M6 4h4v16H6z", "M14 4h4v16h-4z")),
  StopCircle(2f, false, listOf("M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0z", "M9 9h6v6H9z")),
  ArrowRight(2f, false, listOf("M5 12h14", "M12 5l7 7-7 7")),
  ;

  /**
   * Built on first read and then cached; no locking guards concurrent first reads.
   */
  val vector: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    buildVoiceVector(name, strokeWidth, filled, pathData)
  }
}
