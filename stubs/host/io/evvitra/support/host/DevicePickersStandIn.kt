package io.evvitra.support.host

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in (host's part) for the device's camera app, system photo picker and document picker:
 * Robolectric starts no other app, so this answers the activity result the app asked for, through
 * Robolectric's ShadowActivity, with images it makes itself. The camera's answer writes its image
 * into the EXTRA_OUTPUT URI the app handed over (the app's FileProvider), as a camera app does.
 */
object DevicePickersStandIn {
    /** The device has a camera (Robolectric's package manager reports none by default). */
    fun installCamera(context: Context) =
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)

    /** A solid-colour PNG of [w]x[h] in the host's own files, as a picker's source URI. */
    fun makeImage(context: Context, color: Int, w: Int = 64, h: Int = 48): Uri {
        val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "host-${System.nanoTime()}.png")
        file.outputStream().use { solid(color, w, h).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** True once the app has started an activity for result that [answer*] could answer. */
    fun hasRequest(activity: Activity, action: String): Boolean =
        shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == action

    /** The photo picker (ACTION_PICK_IMAGES) or document picker (OPEN_DOCUMENT) returns [uris]. */
    fun answerPick(activity: Activity, action: String, uris: List<Uri>) {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == action) { "expected $action, got ${request.intent.action}" }
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        val data = Intent().apply { data = uris.first(); clipData = clip }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** The camera app takes a [color] photo: writes it to the app's EXTRA_OUTPUT URI, reports OK. */
    fun answerCamera(activity: Activity, color: Int) {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) { "expected camera, got ${request.intent.action}" }
        @Suppress("DEPRECATION")
        val out = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(out)!!.use { solid(color, 80, 60).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    private fun solid(color: Int, w: Int, h: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    val RED = Color.rgb(220, 30, 30)
    val GREEN = Color.rgb(30, 200, 60)
    val BLUE = Color.rgb(30, 60, 220)
}
