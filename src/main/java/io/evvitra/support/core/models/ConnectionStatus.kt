/*
 * Enumerates the connection lifecycle states, including reconnecting and error.
 */
package io.evvitra.support.core.models

enum class ConnectionStatus { Disconnected, Connecting, Connected, Reconnecting, Error }
