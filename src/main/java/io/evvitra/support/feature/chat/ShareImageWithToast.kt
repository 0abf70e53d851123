/*
 * Shares a remote image through ImageSaver and shows an error toast only when sharing returns
 * false; success shows nothing.
 */
package io.evvitra.support.feature.chat

import android.content.Context
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.designsystem.ToastKind

internal suspend fun shareImageWithToast(
    context: Context,
    url: String,
    toasts: ToastCenter,
    copyPhotoFailedToast: String,
) {
    if (!ImageSaver.shareRemoteImage(context, url)) {
        toasts.show(ToastKind.Error, copyPhotoFailedToast)
    }
}
