/*
 * Function object that passes each image URL to ChatViewModel.imageUrl and returns that result.
 */
package io.evvitra.support.feature.chat

/** @suppress Internal bridge callback. */
internal class ImageUrlFunction(private val viewModel: ChatViewModel) : (String) -> String {
    override fun invoke(url: String): String = viewModel.imageUrl(url)
}
