/*
 * Loads the picked URIs into images and stores them in the chat view model.
 */
package io.evvitra.support.feature.chat

import android.content.Context
import android.net.Uri

class PickedImagesLoader(
    private val context: Context,
    private val uris: List<Uri>,
    private val viewModel: ChatViewModel,
) {
    suspend fun load() {
        val pickedImages = ImagePickerService.loadPickedImages(context, uris)
        // An empty result leaves the view model's pending images untouched.
        if (pickedImages.isNotEmpty()) viewModel.setPendingImages(pickedImages)
    }
}
