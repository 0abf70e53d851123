/*
 * Builds a whole multipart/form-data request body in memory from a list of files, all sent under
 * one form field name. Each file becomes a part with a boundary line, disposition and type
 * headers, a blank line and its raw bytes. A closing boundary ends the body.
 */
package io.evvitra.support.core.network

import java.io.ByteArrayOutputStream

/**
 * `multipart/form-data` gövdesini bellekte tek parça olarak oluşturur.
 */
internal object MultipartBuilder {

    /**
     * The same boundary must appear in the request's Content-Type header. An empty list gives a
     * body with only the closing delimiter.
     */
    fun build(files: List<MultipartFile>, fieldName: String, boundary: String): ByteArray {
        val stream = ByteArrayOutputStream()
        for (file in files) {
            // Tırnak ve satır sonları başlığı bozmasın diye kaçışlanır.
            val safeFilename = file.filename
                .replace("\"", "%22")
                .replace("\r", "%0D")
                .replace("\n", "%0A")
            stream.write("--$boundary\r\n".encodeToByteArray())
            stream.write("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$safeFilename\"\r\n".encodeToByteArray())
            stream.write("Content-Type: ${file.mimeType}\r\n\r\n".encodeToByteArray())
            stream.write(file.data)
            stream.write("\r\n".encodeToByteArray())
        }
        // The two trailing dashes mark this as the final boundary.
        stream.write("--$boundary--\r\n".encodeToByteArray())
        return stream.toByteArray()
    }
}
