/*
 * Transcodes the camera output at uri and passes it to setPendingImages as a one-item list; a null
 * result makes no call to the view model.
 */
package io.evvitra.support.feature.chat

internal suspend fun chatScreenTakePicture(
    context: android.content.Context,
    uri: android.net.Uri,
    viewModel: ChatViewModel,
) {
    val img = ImagePickerService.transcodeCameraOutput(context, uri)
    if (img != null) viewModel.setPendingImages(listOf(img))
}
