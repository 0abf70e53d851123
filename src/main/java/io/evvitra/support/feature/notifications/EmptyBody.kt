package io.evvitra.support.feature.notifications

import kotlinx.serialization.Serializable

/** Пустое сериализуемое тело. */
@Serializable
internal class EmptyBody
