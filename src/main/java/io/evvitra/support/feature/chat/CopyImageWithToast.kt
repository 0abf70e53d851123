/*
 * Copies a remote image through ImageSaver and reports the outcome as a success or error toast,
 * using texts supplied by the caller.
 */
package io.evvitra.support.feature.chat

import android.content.Context
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.designsystem.ToastKind

internal suspend fun copyImageWithToast(
    context: Context,
    url: String,
    toasts: ToastCenter,
    copiedPhotoToast: String,
    copyPhotoFailedToast: String,
) {
    // Suspends until the copy finishes, and only result.ok decides both the toast kind and its
    // text.
    val result = ImageSaver.copyRemoteImage(context, url)
    toasts.show(
        if (result.ok) ToastKind.Success else ToastKind.Error,
        if (result.ok) copiedPhotoToast else copyPhotoFailedToast,
    )
}
