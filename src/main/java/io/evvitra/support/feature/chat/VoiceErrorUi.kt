/*
 * Five voice error kinds that the chat UI can show.
 */
package io.evvitra.support.feature.chat

enum class VoiceErrorUi {
  Denied,
  NotFound,
  Unsupported,
  Other,
  UploadFailed,
}
