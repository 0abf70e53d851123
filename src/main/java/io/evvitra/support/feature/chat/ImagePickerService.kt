package io.evvitra.support.feature.chat

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File

/** Loads picked, file and camera images. All paths transcode to JPEG at a known
 *  quality, so callers always receive the same shape. */
object ImagePickerService {

    const val SELECTION_LIMIT = 5
    const val JPEG_QUALITY = 80

    /** Load up to SELECTION_LIMIT URIs and return them as JPEG PickedImages. */
    suspend fun loadPickedImages(context: Context, uris: List<Uri>): List<PickedImage> =
        withContext(Dispatchers.IO) {
            // Only the first SELECTION_LIMIT URIs are read. The index is the URI's position in the
            // input, so a failed decode is dropped and leaves a gap in the names (photo-0,
            // photo-2).
            uris.take(SELECTION_LIMIT).mapIndexedNotNull { index, uri ->
                transcodeToJpeg(context, uri, index)
            }
        }

    /** Load from file picker — same transcoding path, just wraps in PickedImage. */
    suspend fun loadFiles(context: Context, uris: List<Uri>): List<PickedImage> =
        withContext(Dispatchers.IO) {
            uris.take(SELECTION_LIMIT).mapIndexedNotNull { index, uri ->
                transcodeToJpeg(context, uri, index)
            }
        }

    /** Produce a content URI the camera app can write into. We use the app's
     *  cache directory (no runtime permission needed) and route through the
     *  app's FileProvider so the camera process gets a grantable URI. */
    fun newCameraOutput(context: Context): Uri {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        // The millisecond timestamp gives each capture a new file. Two calls in the same
        // millisecond get the same file.
        val file = File(dir, "camera-${System.currentTimeMillis()}.jpg")
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority is configured to cover the cache "camera" path.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Wrap a camera-written file URI as a PickedImage. */
    suspend fun transcodeCameraOutput(context: Context, uri: Uri): PickedImage? =
        withContext(Dispatchers.IO) {
            // The index only feeds the name, which is replaced here.
            transcodeToJpeg(context, uri, 0)?.let { image ->
                PickedImage(jpegData = image.jpegData, filename = "camera.jpg")
            }
        }

    /** True if the device has any camera the system can route to. */
    fun isCameraAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /** Decode the URI's bitmap and re-encode it as JPEG at the target quality.
     *  Returns null if the URI can't be opened or decoded. */
    fun transcodeToJpeg(context: Context, uri: Uri, index: Int): PickedImage? {
        return try {
            // Both an unopenable URI (null stream) and undecodable data (null bitmap) return null.
            // The stream is closed before compressing.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            } ?: return null

            val buffer = ByteArrayOutputStream().also { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            }.toByteArray()

            val name = "photo-${index}.jpg"
            PickedImage(jpegData = buffer, filename = name)
        } catch (_: Exception) {
            null
        }
    }
}
