package io.evvitra.support.feature.chat

/** Picks the first voice error, falling back to the second. */
class ChatViewModelVoiceError {
    suspend operator fun invoke(
        id: VoiceErrorUi?,
        hook: VoiceErrorUi?,
    ): VoiceErrorUi? {
        // If both are non-null, id wins; the result is null only when both are null.
        return id ?: hook
    }
}
