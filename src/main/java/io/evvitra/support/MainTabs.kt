/*
 * Hosts the app's main screen: one navigation host holding four tab routes and a chat route, with
 * a glass tab bar, a create-ticket bottom sheet and a biometric opt-in overlay on top. The
 * selected tab lives in saveable state and is kept in step with the back stack, so the bar
 * highlights the right tab whatever changed navigation. Push taps, tab taps and chat exits all go
 * through selectTab, openChat and popChat. Every create-ticket entry point passes through
 * attemptCreateTicket, which reads the live active-ticket count.
 */
package io.evvitra.support

import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.ToastKind
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.push.PushService
import io.evvitra.support.core.tabbar.GlassTabBar
import io.evvitra.support.core.tabbar.GlassTabItem
import io.evvitra.support.feature.activity.ActivityScreen
import io.evvitra.support.feature.chat.ChatScreen
import io.evvitra.support.feature.notifications.NotificationsScreen
import io.evvitra.support.feature.settings.SettingsTab
import io.evvitra.support.feature.tickets.CreateTicketScreen
import io.evvitra.support.feature.tickets.TicketListScreen

/**
 * Main shell с 4 tab'ами + glass tab-bar. Один `NavHost` содержит main-tab
 * routes (без анимации перехода) и chat (slide push).
 */
@Composable
fun MainTabs(graph: AppGraph) {
    // The palette supplies the root background, the sheet container colour and the drag-handle
    // colour below.
    val p = LocalPalette.current
    // The context is captured here so the non-composable attemptCreateTicket can resolve the toast
    // string.
    val context = LocalContext.current
    val nav = rememberNavController()
    // Единственный HazeState; передаётся в TabBarView для размытия.
    val hazeState = remember { HazeState() }
    // The selected tab survives configuration changes. selectTab updates it together with the
    // navigation call, and a tab reached through the back stack (system back) selects itself below.
    var currentTab by rememberSaveable { mutableStateOf("tab/tickets") }
    // The back-stack entry is observed as state, so each navigation recomposes and updates
    // backRoute and isInChat.
    val backEntry by nav.currentBackStackEntryAsState()
    val backRoute = backEntry?.destination?.route
    // Only "tab/..." routes are copied into currentTab. While a chat is open, the tab it was
    // opened from stays selected and is highlighted again once the chat is popped.
    LaunchedEffect(backRoute) { if (backRoute?.startsWith("tab/") == true) currentTab = backRoute }
    // The check matches the route pattern, not a concrete path, so it is true for any ticket's
    // chat. The tab bar is hidden while it is true.
    val isInChat = backEntry?.destination?.route == "chat/{ticketId}"
    // CreateTicket открывается модальным bottom-sheet'ом верхнего уровня,
    // а не полноэкранным push-экраном.
    var createSheetOpen by rememberSaveable { mutableStateOf(false) }

    // Бейджи вкладок.
    val ticketsUnread by graph.ticketsStore.totalUnread.collectAsStateWithLifecycle()
    // Unread counts feed the tab badges, and TabBarView also uses them in the accessibility hints.
    val notificationsUnread by graph.notificationsStore.unreadCount.collectAsStateWithLifecycle()

    // Активные тикеты — гейт создания тикета: при наличии активного новый
    // не создаётся.
    val activeCount by graph.ticketsStore.activeCount.collectAsStateWithLifecycle()

    // Переход по тапу на push: потребляем pendingRoute и навигируем.
    val pendingRoute by graph.push.pendingRoute.collectAsStateWithLifecycle()
    // The effect restarts whenever pendingRoute changes. A null value leaves at the elvis return,
    // so only a new non-null route triggers navigation.
    LaunchedEffect(pendingRoute) {
        val route = pendingRoute ?: return@LaunchedEffect
        // The route is consumed before navigating, so the same tap is handled only once.
        graph.push.consumePendingRoute()
        when (route) {
            is PushService.Route.Chat -> {
                // The tickets tab is selected first, so the chat is pushed above it and back from
                // the chat lands on tickets.
                selectTab(nav, { currentTab = it }, "tab/tickets")
                nav.navigate(MainRoutes.chat(route.ticketId)) {
                    // With launchSingleTop, an entry already on top for the chat destination is
                    // reused rather than stacked.
                    launchSingleTop = true
                }
            }
            PushService.Route.NotificationsTab -> selectTab(nav, { currentTab = it }, "tab/notifications")
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(p.bgBase)) {
        // Tab switches use no animation. Only the chat destination overrides these with its own
        // slide transitions.
        NavHost(
            navController = nav,
            startDestination = "tab/tickets",
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(hazeState),
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            // Each route string here must equal the ids used in TabBarView and selectTab, or
            // tapping a tab will not find a destination.
            composable("tab/notifications") {
                NotificationsScreen(
                    onOpenChat = { ticketId -> openChat(nav, ticketId) },
                )
            }
            composable("tab/activity") {
                ActivityScreen(toasts = graph.toasts)
            }
            composable("tab/tickets") {
                TicketListScreen(
                    store = graph.ticketsStore,
                    toasts = graph.toasts,
                    onOpenChat = { id -> openChat(nav, id) },
                    onCreate = { attemptCreateTicket(graph, context, activeCount) { createSheetOpen = true } },
                )
            }
            composable("tab/settings") {
                SettingsTab(
                    themeManager = graph.themeManager,
                    deregisterPush = { graph.push.deregister() },
                )
            }
            // The chat slides in from the left and out to the right over 300 ms.
            composable(
                route = "chat/{ticketId}",
                enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) },
                exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) },
            ) { entry ->
                val ticketId = entry.arguments?.getString("ticketId") ?: return@composable
                // Both exits from the chat go through popChat, so an empty back stack still ends
                // on the tickets tab.
                ChatScreen(
                    ticketId = ticketId,
                    toasts = graph.toasts,
                    onBack = { popChat(nav) { currentTab = it } },
                    // «Создать тикет» из чата — закрываем чат и открываем тот же sheet.
                    onCreateNewTicket = {
                        popChat(nav) { currentTab = it }
                        attemptCreateTicket(graph, context, activeCount) { createSheetOpen = true }
                    },
                )
            }
        }

        if (!isInChat) {
            // Bottom padding is the larger of the navigation-bar inset and 8 dp. For example, a 24
            // dp inset gives 24 dp, and no inset gives 8 dp.
            TabBarView(
                selected = currentTab,
                notificationsBadge = notificationsUnread,
                ticketsBadge = ticketsUnread,
                hazeState = hazeState,
                onSelect = { id -> selectTab(nav, { currentTab = it }, id) },
                onCreateTap = { attemptCreateTicket(graph, context, activeCount) { createSheetOpen = true } },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 12.dp)
                    .padding(
                        bottom = maxOf(
                            WindowInsets.navigationBars
                                .asPaddingValues()
                                .calculateBottomPadding(),
                            8.dp,
                        ),
                    ),
            )
        }

        // CreateTicket — модальный bottom-sheet; после создания sheet
        // закрывается и открывается новый чат.
        if (createSheetOpen) {
            // skipPartiallyExpanded makes the sheet open straight to full height.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { createSheetOpen = false },
                sheetState = sheetState,
                containerColor = p.bgBase,
                dragHandle = { BottomSheetDefaults.DragHandle(color = p.textMuted) },
            ) {
                // After creation the sheet flag is cleared before the chat is pushed, so the new
                // chat is not covered by the sheet.
                CreateTicketScreen(
                    store = graph.ticketsStore,
                    onCreated = { id ->
                        createSheetOpen = false
                        openChat(nav, id)
                    },
                )
            }
        }

        // Global biometric-login opt-in.
        BiometricOptInHost(
            session = graph.session,
            keystore = graph.keystore,
            biometric = graph.biometric,
        )
    }
}

/**
 * onChange runs before navigate so the tab bar highlight updates at once. The back-stack effect
 * later confirms the same value.
 */
private fun selectTab(
    nav: NavHostController,
    onChange: (String) -> Unit,
    id: String,
) {
    onChange(id)
    nav.navigate(id) {
        // Save/restore state вкладок; popUpTo до стартового destination,
        // так что per-tab back-stack нет.
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        // launchSingleTop stops a second entry being added when the current tab is tapped again.
        launchSingleTop = true
        // restoreState brings back the state saved by popUpTo when a tab is left, such as list
        // scroll position.
        restoreState = true
    }
}

/**
 * The chat is pushed onto whatever is current without popping, so back returns to the tab or entry
 * it came from.
 */
private fun openChat(nav: NavHostController, ticketId: String) {
    nav.navigate(MainRoutes.chat(ticketId))
}

private fun popChat(nav: NavHostController, onFallback: (String) -> Unit) {
    // popBackStack returns false when nothing was popped. In that case the tickets tab is selected
    // through the same callback, so currentTab is updated too.
    if (!nav.popBackStack()) {
        // Fallback: вернуться на таб тикетов.
        selectTab(nav, onFallback, "tab/tickets")
    }
}

/**
 * Гейт на создание тикета: при наличии активного тикета — info-тост,
 * иначе вызывается [onAllowed].
 */
private fun attemptCreateTicket(
    graph: AppGraph,
    context: Context,
    activeCount: Int,
    onAllowed: () -> Unit,
) {
    // Any positive count blocks creation. For example, activeCount 1 shows the info toast and
    // skips onAllowed, while 0 calls onAllowed, which opens the sheet.
    if (activeCount > 0) {
        graph.toasts.show(
            ToastKind.Info,
            context.getString(R.string.tickets_limits_active_exists),
        )
        // The early return keeps onAllowed from running after the toast.
        return
    }
    onAllowed()
}

/**
 * Builds the tab items from the current badge counts and selection and hands them to GlassTabBar,
 * together with the create action for the central button.
 */
@Composable
private fun TabBarView(
    selected: String,
    notificationsBadge: Int,
    ticketsBadge: Int,
    hazeState: HazeState,
    onSelect: (String) -> Unit,
    onCreateTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The notifications and activity tabs form the leading group. Only notifications carries a
    // badge, and its accessibility hint is formatted with that count.
    val leading = listOf(
        GlassTabItem(
            id = "tab/notifications",
            icon = DSIcon.Bell,
            title = stringResource(R.string.common_tabs_notifications),
            badge = notificationsBadge,
            badgeA11yHint = stringResource(R.string.tickets_a11y_unread_hint, notificationsBadge),
        ),
        GlassTabItem(
            id = "tab/activity",
            icon = DSIcon.Activity,
            title = stringResource(R.string.common_tabs_activity),
        ),
    )
    // The tickets and settings tabs form the trailing group, and the tickets badge shows the total
    // unread count from the ticket store.
    val trailing = listOf(
        GlassTabItem(
            id = "tab/tickets",
            icon = DSIcon.Message,
            title = stringResource(R.string.common_tabs_tickets),
            badge = ticketsBadge,
            badgeA11yHint = stringResource(R.string.tickets_a11y_unread_hint, ticketsBadge),
        ),
        GlassTabItem(
            id = "tab/settings",
            icon = DSIcon.Settings,
            title = stringResource(R.string.common_tabs_settings),
        ),
    )
    // selectedId is compared with the item ids, so currentTab must hold one of these four route
    // strings for a tab to be highlighted.
    GlassTabBar(
        leading = leading,
        trailing = trailing,
        selectedId = selected,
        fabA11yLabel = stringResource(R.string.common_a11y_new_ticket),
        onSelect = onSelect,
        onFabTap = onCreateTap,
        hazeState = hazeState,
        modifier = modifier,
    )
}
