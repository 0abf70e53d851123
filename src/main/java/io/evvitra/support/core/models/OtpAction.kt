/*
 * Three PIN actions, serialized by their SerialName strings such as setup_pin rather than by
 * constant names.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OtpAction {
    @SerialName("setup_pin") SETUP,
    @SerialName("verify_pin") VERIFY,
    @SerialName("reset_pin") RESET,
}
