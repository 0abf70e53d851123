package io.evvitra.support

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.auth.UnlockCoordinator
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.SupportTheme
import io.evvitra.support.core.designsystem.ToastHost
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.AuthStep
import io.evvitra.support.feature.auth.AuthFlow
import kotlinx.coroutines.launch

/**
 * Top-level router. Shows the auth flow until the user is authenticated, then
 * the main tab shell. Also mounts the ban modal on top of everything
 * and the global toast host.
 */
@Composable
fun AppRoot(graph: AppGraph) {
    SupportTheme(mode = graph.themeManager.mode) {
        val palette = LocalPalette.current
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        val step by graph.session.step.collectAsStateWithLifecycle()
        val token by graph.session.token.collectAsStateWithLifecycle()

        // Bootstrap once: wire unlock prompts (needs Android strings), then bootstrap the session.
        LaunchedEffect(Unit) {
            graph.unlockCoordinator.setPromptTexts(
                UnlockCoordinator.PromptTexts(
                    reason = ctx.getString(R.string.biometric_unlock_reason),
                    fallbackTitle = ctx.getString(R.string.biometric_prompt_fallback_label),
                    cancelTitle = ctx.getString(R.string.biometric_prompt_cancel),
                )
            )
            graph.session.bootstrap()
        }

        // Socket follows the token; connect with it, or on logout disconnect, reset state and push-deregister.
        // Saved across recreation: a first composition without a token (a cold start, or a rotation
        // during sign-in) has no session to clean up, and its token-less deregister would be refused
        // and wipe the sign-in in progress.
        var hadToken by rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(token) {
            // The `!!` is needed because a delegated `by` property cannot be smart-cast.
            if (token != null) { hadToken = true; graph.socket.connect(token!!) } else if (hadToken) {
                hadToken = false
                graph.socket.disconnect()
                graph.ticketsStore.reset()
                graph.ban.clear()
                graph.push.deregister()
            }
        }

        // Notification permission (API 33+) then register device with backend.
        val permLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            // Runs whether the permission was granted or denied; registration goes ahead either
            // way.
            scope.launch { graph.push.register(graph.session.installationId()) }
        }
        // Keyed on step, so registration is repeated every time the session reaches Authenticated,
        // such as after each login.
        LaunchedEffect(step) {
            if (step == AuthStep.Authenticated) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    graph.push.register(graph.session.installationId())
                }
            }
        }

        // Refresh tickets and reload notifications on foreground.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            // Reads the flow's current value at resume time, so a resume during the auth flow does
            // nothing.
            if (graph.session.step.value == AuthStep.Authenticated) {
                graph.ticketsStore.refreshOnForeground()
                scope.launch { graph.notificationsStore.load() }
            }
        }

        // Later children of this Box draw above earlier ones, so the toast host and ban modal sit
        // over whichever screen is showing.
        Box(modifier = Modifier.fillMaxSize().background(palette.bgBase), contentAlignment = Alignment.TopStart) {
            // Every step other than Initializing and Authenticated falls through to the auth flow.
            when (step) {
                AuthStep.Initializing -> LoadingSpinner()
                AuthStep.Authenticated -> MainTabs(graph)
                else -> AuthFlow(graph.session)
            }

            // Global toast host.
            ToastHost(graph.toasts)

            // Ban modal on top of everything.
            val ban by graph.ban.ban.collectAsStateWithLifecycle()
            // Keep last non-null ban alive during exit animation.
            val lastBan = remember { mutableStateOf(ban) }
            // Updated during composition only while a ban is present, so when the ban clears
            // mid-fade the modal keeps rendering the last info instead of going blank.
            if (ban != null) lastBan.value = ban
            AnimatedVisibility(
                visible = ban != null,
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(200)),
            ) {
                // Null only when no ban has been seen since this composable entered composition.
                lastBan.value?.let { info ->
                    BanModal(ban = info, onExpired = { graph.ban.hydrate() })
                }
            }
        }
    }
}

@Composable
private fun LoadingSpinner() {
    val palette = LocalPalette.current
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(44.dp),
            color = palette.accent,
        )
    }
}
