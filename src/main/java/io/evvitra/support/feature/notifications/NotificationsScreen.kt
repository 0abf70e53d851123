/*
 * Shows the user's notifications as a list grouped into sections, with a header whose read-all
 * button marks everything read. The screen reads three flows from the view model's store, which
 * are the notification list, the initial-loading flag and the unread count, and redraws whenever
 * any of them emits. Data is reloaded through store.load() every time the screen resumes and
 * whenever the user pulls to refresh. Tapping a row first marks it read and then, if it carries a
 * ticket id, passes that id to the optional chat callback. The header and button are small
 * composables that only lay out what the main screen gives them.
 */
package io.evvitra.support.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R as L10nR

import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(
    onOpenChat: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    viewModel: NotificationsViewModel = hiltViewModel(),
) {
    val palette = LocalPalette.current
    val store = viewModel.store
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values stay frozen in the background and catch up on return.
    val notifications by store.notifications.collectAsStateWithLifecycle()
    val isInitialLoading by store.isInitialLoading.collectAsStateWithLifecycle()
    val unreadCount by store.unreadCount.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Kept separate from isInitialLoading, so a pull-to-refresh shows only the small indicator and
    // never swaps the list back to the skeleton.
    var isRefreshing by remember { mutableStateOf(false) }

    // Read once here in composable scope and handed to the date formatter of every row, so each
    // row doesn't resolve it again.
    val yesterdayLabel = stringResource(L10nR.string.common_dates_yesterday)

    // The effect runs on every resume, not only the first, so returning to the screen reloads it;
    // the empty onPauseOrDispose block is required by this API and has nothing to clean up.
    LifecycleResumeEffect(Unit) {
        scope.launch { store.load() }
        onPauseOrDispose { }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(palette.bgBase),
    ) {
        NotificationsHeader(
            title = stringResource(L10nR.string.common_tabs_notifications),
            trailing = {
                ReadAllButton(
                    enabled = unreadCount > 0,
                    onClick = { store.readAll() },
                )
            },
        )

        // weight(1f) gives this box all the height left under the header, so the list or skeleton
        // fills the rest of the column.
        Box(Modifier.weight(1f)) {
            when {
                // The skeleton replaces the whole refreshable list, so pull-to-refresh is only
                // possible once the initial load has finished.
                isInitialLoading -> NotificationsSkeleton()
                else -> {
                    val pullState = rememberPullToRefreshState()
                    PullToRefreshBox(
                        isRefreshing = isRefreshing,
                        onRefresh = {
                            scope.launch {
                                // The flag is raised before load() and cleared after it inside the
                                // same coroutine, so the indicator stays visible for as long as
                                // that call takes.
                                isRefreshing = true
                                store.load()
                                isRefreshing = false
                            }
                        },
                        state = pullState,
                        indicator = {
                            PullToRefreshDefaults.Indicator(
                                state = pullState,
                                isRefreshing = isRefreshing,
                                modifier = Modifier.align(Alignment.TopCenter),
                                containerColor = palette.bgElevated,
                                color = palette.accent,
                            )
                        },
                    ) {
                        // With no items the padding is zero, so the single empty-state item can
                        // use the full area; otherwise rows get side margins and 90dp of room
                        // below the last one.
                        val pad = if (notifications.isEmpty()) {
                            PaddingValues(0.dp)
                        } else {
                            PaddingValues(
                                start = Spacing.lg,
                                end = Spacing.lg,
                                top = Spacing.sm,
                                bottom = 90.dp,
                            )
                        }
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = pad,
                            verticalArrangement = Arrangement.spacedBy(Spacing.md),
                        ) {
                            if (notifications.isEmpty()) {
                                item(content = ComposableSingletonsNotificationsScreenKt.emptyStateItem)
                            } else {
                                // Every key in a LazyColumn must be unique; section keys carry a
                                // "section-" prefix so they stay apart from the notification ids
                                // used as row keys below.
                                NotificationGrouping.group(notifications).forEach { group ->
                                    item(key = "section-${group.section.name}") {
                                        NotificationSectionHeader(
                                            section = group.section,
                                            modifier = Modifier.padding(top = Spacing.sm),
                                        )
                                    }
                                    items(
                                        group.items,
                                        key = { it.id },
                                    ) { notif ->
                                        val model = NotificationRowModel.from(
                                            notif,
                                            ListDateFormat.relative(notif.createdAt, yesterdayLabel),
                                        )
                                        // Keyed on store, callback and notification, so rows get
                                        // the same lambda across recompositions until one of those
                                        // changes.
                                        val onTap = remember(store, onOpenChat, notif) {
                                            {
                                                store.markRead(notif.id)
                                                // markRead always runs first, so a tap still clears
                                                // the unread state when the notification has no data
                                                // map, no ticketId, an empty ticketId or no chat
                                                // callback.
                                                val ticketId = notif.data?.get("ticketId")
                                                if (ticketId != null && ticketId.isNotEmpty() && onOpenChat != null) {
                                                    onOpenChat(ticketId)
                                                }
                                            }
                                        }
                                        NotificationRow(model, onTap)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a 56dp bar below the status-bar inset with a centred title; the optional trailing content
 * sits at the end edge, inset 8dp and centred vertically, and is left out when null.
 */
@Composable
internal fun NotificationsHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
) {
    val palette = LocalPalette.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(palette.bgElevated)
            .statusBarsPadding()
            .height(56.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = palette.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (trailing != null) {
            Row(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                trailing()
            }
        }
    }
}

/**
 * A 44dp tappable icon; when disabled, which the screen does whenever unreadCount is 0, it is
 * drawn at 35% opacity and ignores clicks, and the Button role describes it to accessibility
 * services.
 */
@Composable
private fun ReadAllButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    Box(
        modifier = Modifier
            .size(44.dp)
            .alpha(if (enabled) 1f else 0.35f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        DSIconView(
            icon = DSIcon.Checkmark,
            size = 22.dp,
            tint = palette.accent,
            contentDescription = stringResource(R.string.notifications_read_all),
        )
    }
}
