/*
 * Holds at most one visible toast in a state flow and clears it after a delay, so each show call
 * replaces the current toast and restarts its timer.
 */
package io.evvitra.support.core.designsystem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ToastCenter {

    private val _current = MutableStateFlow<ToastData?>(null)

    val current: StateFlow<ToastData?> = _current.asStateFlow()

    private var hideJob: Job? = null

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate,
    )

    fun show(
        kind: ToastKind,
        message: String,
        durationMs: Long = 2_000L,
    ) {
        // Cancelling the earlier timer stops it from clearing this newer toast early.
        hideJob?.cancel()

        _current.value = ToastData(
            kind = kind,
            message = message,
        )

        hideJob = scope.launch {
            // With the default 2000 ms, a toast shown at t=0 becomes null at t=2000 unless another
            // show call comes first.
            delay(durationMs)
            _current.value = null
        }
    }
}
