package io.evvitra.support.feature.chat

import io.evvitra.support.core.network.MultipartFile
import java.util.UUID

/**
 * A picked image held in memory as JPEG bytes, with a random [id] and an
 * `image/jpeg` [multipartFile] for upload.
 */
class PickedImage(val jpegData: ByteArray, val filename: String) {
    /**
     * Random per instance, so identical bytes picked twice get distinct ids.
     */
    val id: UUID = UUID.randomUUID()
    /**
     * Built on each read, always with type image/jpeg.
     */
    val multipartFile get() = MultipartFile(jpegData, filename, "image/jpeg")
}
