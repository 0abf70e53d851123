/*
 * Four states for voice recording: idle, recording, preview and error.
 */
package io.evvitra.support.feature.chat

enum class VoiceRecorderPhase { IDLE, RECORDING, PREVIEW, ERROR }
