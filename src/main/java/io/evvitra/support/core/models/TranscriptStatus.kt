/*
 * Converts transcript status between server strings and enum entries, with a custom serializer so
 * the wire form is each entry's raw text, not its Kotlin name.
 */
package io.evvitra.support.core.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Transcript state reported by the server. Unknown values are read as [NONE]. */
@Serializable(with = TranscriptStatus.Serializer::class)
enum class TranscriptStatus(val raw: String) {
    IDLE("idle"),
    PENDING("pending"),
    DONE("done"),
    FAILED("failed"),
    NONE("none");

    object Serializer : KSerializer<TranscriptStatus> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(
                "io.evvitra.support.core.models.TranscriptStatus",
                PrimitiveKind.STRING,
            )

        override fun serialize(encoder: Encoder, value: TranscriptStatus) {
            // Writes raw, so a value decoded from unknown text is sent back as "none"; the
            // original string is not kept.
            encoder.encodeString(value.raw)
        }

        override fun deserialize(decoder: Decoder): TranscriptStatus {
            val value = decoder.decodeString()
            // Matching is exact and case-sensitive, so "Done" falls through to NONE instead of
            // throwing.
            return entries.firstOrNull { it.raw == value } ?: NONE
        }
    }
}
