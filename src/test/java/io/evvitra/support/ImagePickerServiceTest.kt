/*
 * Checks that both loading paths of ImagePickerService turn picked URIs into JPEG images by the
 * same rules: a cap on how many are read, unreadable ones dropped, and names kept from each source
 * position.
 */
package io.evvitra.support

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.evvitra.support.feature.chat.ImagePickerService
import io.evvitra.support.host.DevicePickersStandIn as Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImagePickerServiceTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test fun keepsAtMostFiveReencodedAsJpegAndDropsUnreadable() = runBlocking {
        val broken = Uri.parse("file:///nonexistent/none.png")
        // Seven URIs: index 0 red, index 1 missing, indexes 2 to 6 blue; under the cap, indexes 0
        // to 4 are read and index 1 fails, which yields the four names below.
        val uris = listOf(Host.makeImage(context, Host.RED), broken) + List(5) { Host.makeImage(context, Host.BLUE) }
        for (images in listOf(ImagePickerService.loadPickedImages(context, uris), ImagePickerService.loadFiles(context, uris))) {
            // Only the first five are read; the unreadable one is dropped, not replaced.
            assertEquals(listOf("photo-0.jpg", "photo-2.jpg", "photo-3.jpg", "photo-4.jpg"), images.map { it.filename })
            images.forEach { img ->
                assertEquals(listOf(0xFF, 0xD8), img.jpegData.take(2).map { it.toInt() and 0xFF })
                assertEquals("image/jpeg", img.multipartFile.mimeType)
            }
        }
    }
}
