/*
 * Holds a recorded voice file together with its durationMs and waveform values.
 */
package io.evvitra.support.feature.chat

import java.io.File

data class VoiceDraft(
  val file: File,
  val durationMs: Int,
  val waveform: List<Int>,
)
