/*
 * Loads the chosen document URIs with ImagePickerService.loadFiles and passes the result to the
 * view model's setPendingImages.
 */
package io.evvitra.support.feature.chat

internal suspend fun chatScreenOpenDocuments(
    viewModel: ChatViewModel,
    context: android.content.Context,
    uris: List<android.net.Uri>,
) {
    viewModel.setPendingImages(ImagePickerService.loadFiles(context, uris))
}
