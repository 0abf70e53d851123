package io.evvitra.support.feature.chat

/** Picks the first voice error, falling back to the second. */
class ChatViewModelVoiceError {
    suspend operator fun invoke(
        recorderError: VoiceErrorUi?,
        uploadError: VoiceErrorUi?,
    ): VoiceErrorUi? {
        // If both are non-null, recorderError wins; the result is null only when both are null.
        return recorderError ?: uploadError
    }
}
