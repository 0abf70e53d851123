package io.evvitra.support.core.network

import kotlinx.serialization.Serializable

/** Boş gövdeli cevaplar için sentinel tip. */
@Serializable
class EmptyResponse
