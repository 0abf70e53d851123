/*
 * Holds the bytes, file name and MIME type of one file for a multipart upload.
 */
package io.evvitra.support.core.network

class MultipartFile(val data: ByteArray, val filename: String, val mimeType: String)
