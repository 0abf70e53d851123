/*
 * Shows the user's ticket list, with a header, a connection-state bar, and a body that switches
 * between a loading skeleton, an error view with retry, an empty state and the list itself.
 * TicketListScreen collects the store's flows into Compose state and picks which body to show. It
 * asks the store to refresh every time the screen resumes. TicketList adds pull-to-refresh through
 * store.load(). Each row taps through markAsRead and then onOpenChat, and its copy action puts the
 * ticket id on the clipboard and shows a success toast.
 */
package io.evvitra.support.feature.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.Composable

import io.evvitra.support.core.designsystem.ConnectionBarState
import io.evvitra.support.core.designsystem.ConnectionStatusBar
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.PrimaryButton
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.designsystem.ToastKind
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.ConnectionStatus
import io.evvitra.support.core.models.TicketListItem

import kotlinx.coroutines.launch

/**
 * Список тикетов: заголовок со счётчиком активных, skeleton при первой загрузке,
 * pull-to-refresh и обновление при каждом возврате на экран.
 */
@Composable
fun TicketListScreen(
    store: TicketsStore,
    toasts: ToastCenter,
    onOpenChat: (String) -> Unit,
    onCreate: () -> Unit,
) {
    val palette = LocalPalette.current
    val clipboard = LocalClipboardManager.current
    // The text is resolved here because stringResource is composable and cannot be called inside
    // the click lambda below.
    val copiedToast = stringResource(R.string.tickets_item_id_copied_toast)
    // Keying remember on clipboard, toasts and the text keeps one lambda instance across
    // recompositions, so rows receiving it are not recomposed for a new identity; a locale change
    // yields new text and rebuilds it.
    val onCopyId: (String) -> Unit = remember(clipboard, toasts, copiedToast) {
        { id ->
            clipboard.setText(AnnotatedString(id))
            toasts.show(ToastKind.Success, copiedToast)
        }
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values are only live while the screen is visible.
    val tickets by store.tickets.collectAsStateWithLifecycle()
    val unreadCounts by store.unreadCounts.collectAsStateWithLifecycle()
    val error by store.error.collectAsStateWithLifecycle()
    val isLoading by store.isLoading.collectAsStateWithLifecycle()
    val isFirstLoad by store.isFirstLoad.collectAsStateWithLifecycle()
    val activeCount by store.activeCount.collectAsStateWithLifecycle()
    val socketStatus by store.socketStatus.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Focus-based refresh: каждый возврат на экран подтягивает актуальный список.
    LifecycleResumeEffect(Unit) {
        // With the Unit key this runs on every ON_RESUME, including the first one, so the initial
        // display and each return to the screen both trigger a refresh.
        store.refreshOnForeground()
        // There is nothing to undo on pause, so the cleanup block is empty.
        onPauseOrDispose { }
    }

    // Плашка состояния соединения выводится над контентом.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bgBase)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (socketStatus) {
            // Connected shows no bar, so the header sits directly under the status bar padding.
            ConnectionStatus.Connected -> Unit
            ConnectionStatus.Connecting -> ConnectionStatusBar(
                ConnectionBarState.Connecting,
                stringResource(R.string.errors_connection_connecting),
            )
            ConnectionStatus.Reconnecting -> ConnectionStatusBar(
                ConnectionBarState.Reconnecting,
                stringResource(R.string.errors_connection_reconnecting),
            )
            ConnectionStatus.Disconnected -> ConnectionStatusBar(
                ConnectionBarState.Disconnected,
                stringResource(R.string.errors_connection_offline),
            )
            ConnectionStatus.Error -> ConnectionStatusBar(
                ConnectionBarState.Error,
                stringResource(R.string.errors_connection_error),
            )
        }

        when {
            // Branch order matters: the skeleton appears only while the first load is running with
            // no data. For example, a later reload with isFirstLoad false and an empty list falls
            // through to the error or empty branch instead.
            isLoading && isFirstLoad && tickets.isEmpty() -> {
                TicketListHeader(activeCount = 0)
                TicketListSkeleton()
            }
            // An error replaces the content only when there are no tickets to show; with tickets
            // present, the else branch keeps the list visible and the error is not displayed here.
            error != null && tickets.isEmpty() -> {
                // Passing 0 hides the active counter, because TicketListHeader shows it only for
                // positive values.
                TicketListHeader(activeCount = 0)
                val onRetry: () -> Unit = remember(scope, store) {
                    {
                        // retry is launched in the composition scope, so the coroutine is
                        // cancelled if the screen leaves composition.
                        scope.launch { store.retry() }
                    }
                }
                ErrorState(onRetry = onRetry)
            }
            else -> {
                TicketListHeader(activeCount = activeCount)
                // An empty list with no error, or with loading that is not the first load, lands
                // here.
                if (tickets.isEmpty()) {
                    TicketsEmptyState(
                        onCreate = onCreate,
                        modifier = Modifier.padding(bottom = 96.dp),
                    )
                } else {
                    TicketList(
                        store = store,
                        tickets = tickets,
                        unreadCounts = unreadCounts,
                        onOpenChat = onOpenChat,
                        onCopyId = onCopyId,
                    )
                }
            }
        }
    }
}

/**
 * Keeps its own refreshing flag rather than using store.isLoading, so the indicator reflects only
 * refreshes started by a pull.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TicketList(
    store: TicketsStore,
    tickets: List<TicketListItem>,
    unreadCounts: Map<String, Int>,
    onOpenChat: (String) -> Unit,
    onCopyId: (String) -> Unit,
) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    // The flag is set before and cleared after store.load() inside the launched coroutine, so it
    // spans exactly the time that call takes.
    var refreshing by remember { mutableStateOf(false) }
    // The same state object is passed to both the box and the indicator so the indicator follows
    // the drag distance.
    val pullState = rememberPullToRefreshState()

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                refreshing = true
                store.load()
                refreshing = false
            }
        },
        modifier = Modifier.fillMaxSize(),
        state = pullState,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = pullState,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                color = palette.accent,
            )
        },
    ) {
        // The 90 dp bottom padding lets the last row scroll clear of the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                bottom = 90.dp,
            ),
        ) {
            // Rows are keyed by _id so item state follows the ticket when the list reorders;
            // LazyColumn requires these keys to be unique.
            itemsIndexed(
                items = tickets,
                key = { _, ticket -> ticket._id },
            ) { i, ticket ->
                val unread = unreadCounts[ticket._id] ?: 0
                // Превью — первое изображение последнего сообщения.
                val lastImageUrl = ticket.lastMessage?.images?.firstOrNull()?.let { store.imageUrl(it) }
                // markAsRead runs before navigation, so the unread state is updated for this
                // ticket before the chat opens.
                val onRowOpen = remember(store, ticket, onOpenChat) {
                    {
                        store.markAsRead(ticket._id)
                        onOpenChat(ticket._id)
                    }
                }
                // The row gets a no-argument callback that binds this ticket's id to the shared
                // onCopyId.
                val onRowCopyId = remember(onCopyId, ticket) { { onCopyId(ticket._id) } }
                TicketListRow(
                    ticket = ticket,
                    unreadCount = unread,
                    lastImageUrl = lastImageUrl,
                    onClick = onRowOpen,
                    onCopyId = onRowCopyId,
                )
                // Dividers go only between rows: with 3 tickets, indices 0 and 1 get one and index
                // 2 does not.
                if (i != tickets.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = Spacing.lg)
                            .height(1.dp)
                            .background(palette.stroke),
                    )
                }
            }
        }
    }
}

/**
 * Большой заголовок экрана + под-счётчик активных тикетов.
 */
@Composable
fun TicketListHeader(activeCount: Int) {
    // Renders the title, an optional active-ticket count, and a hairline divider that separates
    // the header from the content below.
    val palette = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg)
            .padding(top = Spacing.lg, bottom = Spacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.tickets_header_title),
            color = palette.textPrimary,
            style = DSFont.screenTitle,
        )
        // Счётчик показываем только при ненулевом количестве.
        if (activeCount > 0) {
            // activeCount is passed twice: once to choose the plural form and once as the format
            // argument, so 1 selects the singular form and prints 1.
            Text(
                text = pluralStringResource(
                    R.plurals.tickets_header_active_count,
                    activeCount,
                    activeCount,
                ),
                color = palette.textMuted,
                style = TextStyle(fontSize = 13.sp),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The divider is always drawn, even while the skeleton or error view is showing.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Spacing.md)
                .height(1.dp)
                .background(palette.strokeHairline),
        )
    }
}

/**
 * A centered message, hint and retry button, used only when loading failed and there are no
 * tickets.
 */
@Composable
private fun ErrorState(onRetry: () -> Unit) {
    val palette = LocalPalette.current
    // spacedBy with CenterVertically spaces the three children evenly and centers them as a group
    // in the available height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.xxl),
        verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.tickets_list_load_error),
            color = palette.textPrimary,
            style = DSFont.heading,
        )
        Text(
            stringResource(R.string.tickets_list_load_error_hint),
            color = palette.textSecondary,
            textAlign = TextAlign.Center,
            style = DSFont.body,
        )
        // Width IntrinsicSize.Max sizes the button to its text instead of the full width, and the
        // minimum height of 44 dp keeps the tap target from shrinking.
        PrimaryButton(
            text = stringResource(R.string.common_actions_retry),
            onClick = onRetry,
            modifier = Modifier
                .padding(top = Spacing.xs)
                .width(IntrinsicSize.Max),
            minHeight = 44.dp,
        )
    }
}
