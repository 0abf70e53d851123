/*
 * Covers photo and file attachments in the chat: picking, pasting and sending them, the long-press
 * menu, the full-screen viewer and staff file cards. Each test opens a new ticket's chat with
 * chatWithTicket. DevicePickersStandIn, imported as Host, records the activity's outgoing picker
 * and camera intents and answers them with solid-colour images. Results are checked on two sides:
 * in StubServer's /stub/state JSON through lastMessage, and on screen through pixelsNear, which
 * counts screenshot pixels close to a colour. The file-level helpers pixelsNear, screenshot and
 * await are extensions on the Compose test rule.
 */
package io.evvitra.support

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import io.evvitra.support.host.DevicePickersStandIn as Host
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp

/** Photos in the chat, the message context menu, the image viewer, file cards. */
@RunWith(RobolectricTestRunner::class)
class ChatPhotosTest {
    private val app = appRule()
    @get:Rule val chain: RuleChain = hostChain(app)

    @Test fun attachFromCameraLibraryFilesAndPasteThenSend() {
        val ticket = app.chatWithTicket("Photos", "My photos")
        val activity = app.activity
        Host.installCamera(activity)
        // Opens the attach sheet, waits for "Take a photo" as the sign that it is showing, then
        // taps the named option.
        fun attach(option: String) {
            app.onNodeWithContentDescription("Attach photo").performClick()
            app.waitForText("Take a photo")
            app.onNodeWithText(option).performClick()
        }
        // Waits until the activity has launched an intent with this action, then answers it with
        // one generated image per colour.
        fun pick(option: String, action: String, vararg colors: Int) {
            attach(option)
            app.waitUntil(5_000) { Host.hasRequest(activity, action) }
            Host.answerPick(activity, action, colors.map { Host.makeImage(activity, it) })
        }
        // Each preview carries one "Remove photo" button, so counting the buttons counts the
        // previews.
        fun previews(n: Int) = app.waitUntil(5_000) { app.onAllNodesWithContentDescription("Remove photo").fetchSemanticsNodes().size == n }

        pick("Photo library", MediaStore.ACTION_PICK_IMAGES, Host.RED, Host.GREEN)
        previews(2)
        // Swiped away, the first photo leaves its place to the next one, which shows at rest.
        val first = app.onAllNodesWithContentDescription("Remove photo")[0].getBoundsInRoot()
        app.onAllNodesWithContentDescription("Remove photo")[0].performTouchInput { // from the photo under its ✕
            // The swipe starts 30 dp left of and 25 dp below the ✕, so it lands on the photo
            // instead of the button, and it moves 100 dp to the left.
            val from = Offset(centerX - 30.dp.toPx(), centerY + 25.dp.toPx())
            swipe(from, from - Offset(100.dp.toPx(), 0f))
        }
        previews(1)
        assertEquals(first, app.onNodeWithContentDescription("Remove photo").getBoundsInRoot())
        // The expected counts show that a new pick does not add to the previews already there: one
        // preview is left, three files give 3, and one camera shot then gives 1.
        pick("Files", Intent.ACTION_OPEN_DOCUMENT, Host.BLUE, Host.RED, Host.GREEN)
        previews(3)
        attach("Camera")
        app.waitUntil(5_000) { Host.hasRequest(activity, MediaStore.ACTION_IMAGE_CAPTURE) }
        Host.answerCamera(activity, Host.RED)
        previews(1)
        app.onNodeWithContentDescription("Remove photo").performClick()
        previews(0)
        // A pasted image previews like a picked one.
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(
            ClipData(ClipDescription("image", arrayOf("image/png")), ClipData.Item(Host.makeImage(activity, Host.RED))))
        app.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.PasteText)
        previews(1)
        app.onNode(hasSetTextAction()).performTextInput("Here it is")
        app.onNodeWithContentDescription("Send").performClick()
        // Polls the StubServer state until the last message holds exactly one image; on a timeout
        // it adds the last 3000 characters of that state to the error.
        app.await("sent", info = { StubServer.call("GET", "/stub/state").takeLast(3000) }) { lastMessage(ticket).optJSONArray("images")?.length() == 1 }
        val path = lastMessage(ticket).getJSONArray("images").getString(0)
        assertTrue(path, path.startsWith("/uploads/"))
        // The bubble shows the photo loaded from the stub (the red JPEG drawn on the screen).
        app.waitUntil(10_000) { app.pixelsNear(Host.RED) > 2_000 }
    }

    @Test fun contextMenuCopiesSavesAndSharesPhoto() {
        val ticket = app.chatWithTicket("Photos", "My photos")
        // The staff message carries one red PNG, so the menu offers both text and photo actions.
        staffReply(ticket, JSONObject().put("text", "Look at this").put("images", JSONArray().put(pngItem(Host.RED))))
        app.waitForText("Look at this")
        val activity = app.activity
        fun menu(item: String) {
            // A long press on the message text opens the menu; "Share photo" showing confirms that
            // the photo actions are present.
            app.onNodeWithText("Look at this").performTouchInput { longClick() }
            app.waitForText("Share photo")
            app.onNodeWithText(item).performClick()
        }
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        menu("Copy text")
        app.waitForText("Text copied")
        assertEquals("Look at this", clipboard.primaryClip!!.getItemAt(0).text.toString())

        menu("Copy photo")
        app.await("copied", info = { "${clipboard.primaryClip}" }) { app.onAllNodesWithText("Photo copied").fetchSemanticsNodes().isNotEmpty() }
        // Copying a photo puts a content URI on the clipboard that points into the app's file
        // provider, not the image bytes.
        assertEquals("content://io.evvitra.support.fileprovider/clipboard_images/clipboard.jpg", clipboard.primaryClip!!.getItemAt(0).uri.toString())

        menu("Save photo")
        app.waitForText("Photo saved to gallery")
        // Saving shows up as an insert recorded by the shadow content resolver; the last one must
        // target external images.
        val inserts = shadowOf(activity.contentResolver).insertStatements
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.last().uri)

        menu("Share photo")
        // Sharing starts a chooser, and the plain ACTION_SEND intent is found inside its
        // EXTRA_INTENT.
        app.await("chooser", info = { "${shadowOf(activity).peekNextStartedActivity()}" }) { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)

        // Below API 29 saving asks for the storage permission first, then saves.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            menu("Save photo")
            app.waitUntil(5_000) { shadowOf(activity).lastRequestedPermission != null }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Answers the request with -1, PackageManager.PERMISSION_DENIED, on the UI thread; the app
        // then asks the user to allow storage access.
        app.runOnUiThread { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1)) }
        app.waitForText("Allow storage access to save the photo")
    }

    @Test fun viewerOpensOnTapShowsInChatSavesAndReplies() {
        val ticket = app.chatWithTicket("Photos", "My photos")
        staffReply(ticket, JSONObject().put("text", "Two photos").put("images", JSONArray().put(pngItem(Host.RED)).put(pngItem(Host.BLUE))))
        app.waitForText("Two photos")
        fun openViewerAndPick(action: String) {
            // Taps 40 px above the caption's own bounds, where the photos sit, and the large count
            // of near-blue pixels signals that the viewer is showing the blue photo.
            app.onNodeWithText("Two photos").performTouchInput { click(Offset(centerX, -40f)) }
            app.waitUntil(5_000) { app.pixelsNear(Host.BLUE) > 100_000 }
            app.onNodeWithContentDescription("More actions").performClick()
            app.waitForText(action)
            app.onNodeWithText(action).performClick()
        }
        openViewerAndPick("Save photo")
        app.waitForText("Photo saved to gallery")
        // While the viewer is open, newer messages push the photo message out of sight.
        app.onNodeWithText("Two photos").performTouchInput { click(Offset(centerX, -40f)) }
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription("More actions").fetchSemanticsNodes().isNotEmpty() }
        // Each filler is tall, with 12 extra lines, so two of them push the photo message off
        // screen while the viewer stays open.
        for (i in 1..2) {
            staffReply(ticket, JSONObject().put("text", "Filler $i" + "\nline".repeat(12)))
            app.await("filler $i") { app.onAllNodesWithText("Filler $i", substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        app.onNodeWithText("Two photos").assertIsNotDisplayed()
        app.onNodeWithContentDescription("More actions").performClick()
        // "Show in chat" must scroll the list back until the photo message is displayed again.
        app.onNodeWithText("Show in chat").performClick()
        app.await("shown in chat") { app.onAllNodesWithText("Two photos").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Two photos").assertIsDisplayed()
        openViewerAndPick("Reply")
        // Choosing Reply in the viewer puts a reply into the composer, shown by its "Cancel reply"
        // control.
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription("Cancel reply").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun staffFilesShowAsCardsThatDownload() {
        val ticket = app.chatWithTicket("Photos", "My photos")
        // The file holds 3000 characters of text, and the card is expected to label it "2 KB".
        val file = JSONObject().put("name", "report 1.pdf").put("mime", "application/pdf").put("text", "x".repeat(3000))
        staffReply(ticket, JSONObject().put("text", "The report").put("files", JSONArray().put(file)))
        app.waitForText("report 1.pdf")
        app.onNodeWithText("2 KB").assertExists()
        app.onNodeWithText("report 1.pdf").performClick()
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val url = opened.data.toString()
        // The card opens a StubServer URL under /uploads/ with the file name in dl, form-encoded
        // so the space becomes "+".
        assertTrue(url, url.startsWith(StubServer.baseUrl + "/uploads/") && url.endsWith("?dl=report+1.pdf"))
        // A real request to that URL must return the name as a percent-encoded UTF-8 filename*
        // parameter.
        val conn = URL(url).openConnection() as HttpURLConnection
        assertEquals("attachment; filename*=UTF-8''report%201.pdf", conn.getHeaderField("Content-Disposition"))
    }

    private fun staffReply(ticket: String, body: JSONObject) = StubServer.call("POST", "/stub/tickets/$ticket/reply", body)

    /**
     * Builds a solid 96×72 PNG in the given colour and wraps it as an attachment with base64 data
     * written without line breaks.
     */
    private fun pngItem(color: Int): JSONObject {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        return JSONObject().put("name", "p.png").put("mime", "image/png").put("base64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
    }

    /**
     * Reads /stub/state afresh and returns the "message" object of the ticket's last entry;
     * first() throws if no ticket has this _id, and an empty message list makes index -1 fail.
     */
    private fun lastMessage(ticket: String): JSONObject {
        val tickets = JSONObject(StubServer.call("GET", "/stub/state")).getJSONArray("tickets")
        val t = (0 until tickets.length()).map { tickets.getJSONObject(it) }.first { it.getString("_id") == ticket }
        val msgs = t.getJSONArray("messages")
        return msgs.getJSONObject(msgs.length() - 1).getJSONObject("message")
    }
}

/** How many pixels of the drawn screen lie near [color] (each channel within 40). */
fun AndroidComposeTestRule<*, *>.pixelsNear(color: Int): Int {
    // The screenshot is taken each time this is called, so the count reflects what is drawn at
    // that moment.
    val bmp = screenshot()
    // Copies all pixels row by row into one array with stride equal to the width.
    val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
    // The test is strict: a channel difference of exactly 40 does not count as near.
    fun near(a: Int, b: Int) = kotlin.math.abs(a - b) < 40
    return px.count { near(Color.red(it), Color.red(color)) && near(Color.green(it), Color.green(color)) && near(Color.blue(it), Color.blue(color)) }
}

/** The window as drawn now. */
fun AndroidComposeTestRule<*, *>.screenshot(): Bitmap {
    // Draws the decor view into a bitmap of its current size on the UI thread and returns that
    // bitmap once the draw is done.
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { runOnUiThread { view.draw(Canvas(it)) } }
}

/** waitUntil that lets the app's main thread run between checks and shows the screen's tree when [cond] never holds. */
fun AndroidComposeTestRule<*, *>.await(what: String, ms: Long = 15_000, info: () -> String = { "" }, cond: () -> Boolean) =
    try { waitUntil(ms) { waitForIdle(); cond() } } catch (e: Throwable) { throw AssertionError("$what: ${info()}\n" + onAllNodes(androidx.compose.ui.test.isRoot()).printToString(maxDepth = 60), e) }
