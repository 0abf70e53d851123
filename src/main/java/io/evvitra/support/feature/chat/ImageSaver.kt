package io.evvitra.support.feature.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads a remote image and saves it to the public Pictures gallery via
 * MediaStore — no storage permission needed on Android 10+ (scoped storage).
 * For copying to the clipboard as an actual image we route through
 * FileProvider instead, so the clipboard gets a content URI.
 */
object ImageSaver {

    /** Android 9 and lower need an explicit storage permission to save to Pictures. */
    val legacyStoragePermission: String = Manifest.permission.WRITE_EXTERNAL_STORAGE

    /** Whether saving needs the legacy storage permission on this device — true only on API 28 and below. */
    fun requiresLegacyPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    fun hasLegacyStoragePermission(context: Context): Boolean {
        // On Android 10 and above no permission is needed, so this always reports true.
        if (!requiresLegacyPermission()) return true
        return ContextCompat.checkSelfPermission(context, legacyStoragePermission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Result of [saveRemoteImage] — distinguishes a missing permission (worth prompting for) from any other failure. */
    enum class SaveResult { Saved, NoPermission, Failed }

    suspend fun saveRemoteImage(context: Context, url: String): SaveResult = withContext(Dispatchers.IO) {
        val bytes = download(url) ?: return@withContext SaveResult.Failed
        // Bytes that don't decode as a bitmap are rejected before any gallery row is created.
        if (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null) return@withContext SaveResult.Failed
        try {
            val resolver = context.contentResolver
            val name = "evvitra-${System.currentTimeMillis()}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures")
                    // IS_PENDING=1 keeps the new row hidden from other apps until the bytes are
                    // written; it is cleared once the write finishes.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@withContext SaveResult.Failed
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return@withContext SaveResult.Failed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            SaveResult.Saved
        } catch (_: SecurityException) {
            SaveResult.NoPermission
        } catch (_: Exception) {
            SaveResult.Failed
        }
    }

    /** Result of a diagnostic copy attempt — [ok] tells whether an image landed on the clipboard, [info] describes it. */
    data class CopyDebug(val ok: Boolean, val info: String)

    /**
     * Downloads an image and places it on the clipboard, returning a
     * [CopyDebug] whose [CopyDebug.info] describes each step's outcome.
     */
    suspend fun copyRemoteImage(context: Context, url: String): CopyDebug {
        val bytes = withContext(Dispatchers.IO) { download(url) }
            ?: return debug(false, "download FAILED\n${url.take(70)}")
        val bmp = withContext(Dispatchers.IO) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: return debug(false, "decode FAILED (${bytes.size}b)")
        val dims = "${bmp.width}x${bmp.height}"

        /**
         * The IO block can only return a URI or null, so the failure text is passed out through
         * this variable.
         */
        var fpErr: String? = null
        val uri = withContext(Dispatchers.IO) {
            try {
                val dir = File(context.cacheDir, "clipboard_images").apply { mkdirs() }
                // The fixed name means each copy overwrites the previous file. Sharing writes to a
                // separate share.jpg, so it doesn't replace the file behind the clipboard URI.
                val file = File(dir, "clipboard.jpg").apply { writeBytes(bytes) }
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file,
                )
            } catch (e: Exception) {
                fpErr = "${e.javaClass.simpleName}: ${e.message}"
                null
            }
        } ?: return debug(false, "FileProvider FAILED\n${fpErr.orEmpty()}")

        // The clipboard is set on the main thread.
        return withContext(Dispatchers.Main) {
            try {
                val cm = context.getSystemService(ClipboardManager::class.java)
                    ?: return@withContext debug(false, "clipboard service = null")
                // If the provider reports no type, image/jpeg is assumed.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                val clip = ClipData(
                    ClipDescription("image", arrayOf(mime)),
                    ClipData.Item(uri),
                )
                cm.setPrimaryClip(clip)

                // The description is read back from the clipboard to confirm what actually landed
                // there. ok is true only when an image MIME type is present.
                val desc = cm.primaryClipDescription
                val mimes = if (desc == null) "none"
                else (0 until desc.mimeTypeCount).joinToString(",") { desc.getMimeType(it) }
                val mimeOk = desc?.hasMimeType("image/*") == true
                debug(
                    mimeOk,
                    "SET dl=${bytes.size / 1024}KB $dims\n" +
                        "type=$mime\nbuffer: has=${cm.hasPrimaryClip()} img=$mimeOk\n" +
                        "mimes=[$mimes]",
                )
            } catch (e: Exception) {
                debug(false, "setPrimaryClip EX: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /** Builds the result and writes it to logcat under the `ImgCopy` tag. */
    private fun debug(ok: Boolean, info: String): CopyDebug {
        // Newlines are flattened so each result stays on one logcat line.
        Log.i("ImgCopy", "ok=$ok | ${info.replace('\n', ' ')}")
        return CopyDebug(ok, info)
    }

    /** Downloads an image and opens the system share sheet — works from a content:// URI with no storage permission. */
    suspend fun shareRemoteImage(context: Context, url: String): Boolean {
        val uri = withContext(Dispatchers.IO) {
            val bytes = download(url) ?: return@withContext null
            try {
                val dir = File(context.cacheDir, "clipboard_images").apply { mkdirs() }
                val file = File(dir, "share.jpg").apply { writeBytes(bytes) }
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            } catch (_: Exception) {
                null
            }
        } ?: return false
        return withContext(Dispatchers.Main) {
            try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/jpeg"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(intent, null))
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    private fun download(url: String): ByteArray? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds, 20 seconds each.
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            try {
                // A non-2xx status gives null, and the finally block still disconnects.
                if (connection.responseCode !in 200..299) return null
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }
}
