/*
 * Serializable wrapper around a single registered flag.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.Serializable

@Serializable
data class PushStatus(val registered: Boolean)
