/*
 * Holds the URL strings that an upload returns, decoded with kotlinx.serialization.
 */
package io.evvitra.support.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(val urls: List<String>)
