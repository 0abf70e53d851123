package io.evvitra.support.feature.chat

private suspend fun chatScreenWritePermLauncher(
    url: String,
    context: android.content.Context,
    toasts: io.evvitra.support.core.designsystem.ToastCenter,
    savedToast: String,
    savePermissionToast: String,
    saveFailedToast: String,
) {
    // This only forwards to runSave with the same arguments and checks no permission
    // itself.
    runSave(
        context = context,
        toasts = toasts,
        savedToast = savedToast,
        permToast = savePermissionToast,
        failedToast = saveFailedToast,
        url = url,
    )
}
