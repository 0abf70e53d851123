/*
 * Shows the activity tab: a header bar over a pull-to-refresh list of tickets read from
 * ActivityViewModel. Tickets and the first-load flag come from view-model flows. A skeleton stands
 * in until that first load ends, and then the list or an empty-state item takes its place. The
 * view model's load() runs on every resume and again on each pull gesture. Each row can be swiped
 * away through the view model, and tapping to copy puts the ticket id on the clipboard and shows a
 * success toast.
 */
package io.evvitra.support.feature.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.designsystem.SwipeToDeleteRow
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.designsystem.ToastKind
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.l10n.R
import kotlinx.coroutines.launch

@Composable
fun ActivityScreen(
    toasts: ToastCenter,
    modifier: Modifier = Modifier,
    viewModel: ActivityViewModel = hiltViewModel(),
) {
    val palette = LocalPalette.current
    // Both flows are collected only while the lifecycle is at least STARTED, so they are not
    // collected while the screen is in the background.
    val tickets by viewModel.tickets.collectAsStateWithLifecycle()
    val initialLoading by viewModel.isInitialLoading.collectAsStateWithLifecycle()
    val manager = LocalClipboardManager.current
    val copiedMessage = stringResource(R.string.tickets_item_id_copied_toast)
    // Keyed on the clipboard, toast centre and message, so every row gets the same lambda across
    // recompositions and it is rebuilt only when one of those changes.
    val onCopyId = remember(manager, toasts, copiedMessage) {
        { id: String ->
            manager.setText(AnnotatedString(id))
            toasts.show(ToastKind.Success, copiedMessage)
        }
    }

    val scope = rememberCoroutineScope()
    // Drives only the pull indicator. It is kept apart from initialLoading, which the view model
    // owns.
    var isRefreshing by remember { mutableStateOf(false) }

    // The Unit key keeps recomposition from restarting the effect, yet it fires on every resume,
    // so coming back to the screen reloads the tickets. The load runs in the composition's scope
    // and is cancelled when the screen leaves composition.
    LifecycleResumeEffect(Unit) {
        scope.launch { viewModel.load() }
        // There is nothing to undo on pause, but the effect requires a pause/dispose block.
        onPauseOrDispose { /* no-op */ }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(palette.bgBase),
    ) {
        ActivityHeader(title = stringResource(R.string.common_tabs_activity))

        // The weight gives this box all the height left below the header.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The pull-to-refresh box is not composed during the skeleton, so pulling does nothing
            // until the first load has finished.
            if (initialLoading) {
                ActivitySkeleton()
            } else {
                val state = rememberPullToRefreshState()
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        scope.launch {
                            // The flag is raised before load() and lowered after it returns, so
                            // the indicator stays up for as long as that call runs.
                            isRefreshing = true
                            viewModel.load()
                            isRefreshing = false
                        }
                    },
                    state = state,
                    indicator = {
                        PullToRefreshDefaults.Indicator(
                            state = state,
                            isRefreshing = isRefreshing,
                            modifier = Modifier.align(Alignment.TopCenter),
                            containerColor = palette.bgElevated,
                            color = palette.accent,
                        )
                    },
                ) {
                    // With rows, 90 dp at the bottom lets the last row scroll that far above the
                    // list's lower edge. An empty list gets no padding.
                    val contentPadding = if (tickets.isEmpty()) PaddingValues(0.dp) else PaddingValues(bottom = 90.dp)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = contentPadding,
                    ) {
                        if (tickets.isEmpty()) {
                            item(content = ComposableSingletonsActivityScreenKt.emptyStateItem)
                        } else {
                            // Keying by _id lets animateItem and each row's swipe state follow its
                            // ticket when the list changes. LazyColumn requires keys to be unique,
                            // so two tickets with the same _id are not allowed.
                            items(tickets, key = { it._id }) { ticket ->
                                // Swiping away only deletes the ticket locally.
                                val deleteLabel = stringResource(R.string.activity_delete)
                                SwipeToDeleteRow(
                                    deleteLabel = deleteLabel,
                                    onDelete = { viewModel.deleteLocally(ticket._id) },
                                    modifier = Modifier.animateItem(),
                                ) {
                                    ActivityItem(ticket, onCopyId = onCopyId)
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
 * statusBarsPadding comes after background and before height, so the colour fills the status-bar
 * area and the 56 dp title bar sits below that inset.
 */
@Composable
fun ActivityHeader(title: String, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(palette.bgElevated)
            .statusBarsPadding()
            .height(56.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = palette.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
