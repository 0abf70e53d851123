/*
 * Enumerates four connection states, including two for failure: disconnected and error.
 */
package io.evvitra.support.core.designsystem

enum class ConnectionBarState {
    Connecting,
    Reconnecting,
    Disconnected,
    Error,
}
