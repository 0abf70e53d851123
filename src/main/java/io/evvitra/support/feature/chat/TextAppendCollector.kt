package io.evvitra.support.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class TextAppendCollector(private val state: MutableState<String>) : FlowCollector<String> {
    // Incoming text is placed before any existing input, separated by a newline.
    override suspend fun emit(value: String) {
        // Blank existing input, even whitespace only, is replaced outright, so no stray newline is
        // left.
        state.value = if (state.value.isBlank()) value else "$value\n${state.value}"
    }
}
