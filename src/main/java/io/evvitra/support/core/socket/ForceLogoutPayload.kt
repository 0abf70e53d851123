/*
 * Serializable payload whose optional reason decodes to null when absent.
 */
package io.evvitra.support.core.socket

import kotlinx.serialization.Serializable

@Serializable
data class ForceLogoutPayload(val reason: String? = null)
