package io.evvitra.support.feature.settings

/**
 * Refresh the runtime portions of [SettingsScreen]: the wallpaper and locale
 * snapshots and the push-status row.
 */
internal suspend fun refreshSettingsScreen(viewModel: SettingsViewModel) {
    // refreshPushStatus launches its own coroutine, so this returns before the push check
    // completes.
    viewModel.refreshSnapshots()
    viewModel.refreshPushStatus()
}
