// A stand-in for the haze library (dev.chrisbanes.haze), which can't be had here. It holds only what
// the app calls from that package, under the same names, and it blurs nothing.
package dev.chrisbanes.haze

import androidx.compose.ui.Modifier

/** Shared between the content that is blurred and the glass drawn over it; here it holds nothing. */
class HazeState

/** Marks the content the glass surfaces would blur; here it leaves the modifier as it is. */
@Suppress("UNUSED_PARAMETER")
fun Modifier.hazeSource(state: HazeState): Modifier = this
