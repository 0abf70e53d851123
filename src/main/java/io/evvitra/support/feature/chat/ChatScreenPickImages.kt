/*
 * Loads picked image URIs with loadPickedImages and passes the result to setPendingImages; callers
 * must be in a coroutine.
 */
package io.evvitra.support.feature.chat

internal suspend fun chatScreenPickImages(
    viewModel: ChatViewModel,
    context: android.content.Context,
    uris: List<android.net.Uri>,
) {
    viewModel.setPendingImages(ImagePickerService.loadPickedImages(context, uris))
}
