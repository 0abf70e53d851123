/*
 * Turns the session's current auth step into a single full-screen composable and fades between
 * them whenever the step changes. The same collected step value drives both the crossfade target
 * and whether the language switcher is overlaid. One remembered HazeState links the blurred source
 * to that switcher. Splash is the loading view for the initializing step.
 */
package io.evvitra.support.feature.auth

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.models.AuthStep
import io.evvitra.support.feature.auth.components.LanguageSwitcher
import io.evvitra.support.feature.auth.screens.EmailScreen
import io.evvitra.support.feature.auth.screens.OtpScreen
import io.evvitra.support.feature.auth.screens.PinResetScreen
import io.evvitra.support.feature.auth.screens.PinSetupScreen
import io.evvitra.support.feature.auth.screens.PinVerifyScreen
import io.evvitra.support.feature.auth.screens.UnlockScreen

/**
 * Top-level auth dispatcher. Picks the right screen based on
 * [AuthSession.step]; whatever is on top sits in a crossfade.
 *
 * Painted on the palette's base background. The crossfade is a
 * `hazeSource` so the language switcher floating over the email screen
 * can blur the content behind it.
 */
@Composable
fun AuthFlow(
    session: AuthSession,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED; reading
    // value here makes every new step recompose this function.
    val step = session.step.collectAsStateWithLifecycle().value
    // remember keeps one HazeState across recompositions; a fresh instance each time would detach
    // the switcher's blur from the source modifier.
    val hazeState = remember { HazeState() }

    Box(
        modifier
            .fillMaxSize()
            .background(palette.bgBase),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crossfade compares target states by equality, and the 220 ms tween applies to every step
        // change, including the move into Authenticated.
        Crossfade(
            targetState = step,
            animationSpec = tween(220),
            label = "auth-step",
            modifier = Modifier.hazeSource(hazeState),
        ) { current ->
            when (current) {
                AuthStep.Initializing -> Splash()
                AuthStep.NeedsEmail -> EmailScreen()
                AuthStep.NeedsOtp -> OtpScreen()
                AuthStep.NeedsPinSetup -> PinSetupScreen()
                AuthStep.NeedsPinVerify -> PinVerifyScreen()
                AuthStep.NeedsPinReset -> PinResetScreen()
                is AuthStep.NeedsUnlock -> UnlockScreen(biometricEnabled = current.biometricEnabled)
                // Authenticated draws only an empty full-size box, so the auth screens fade out to
                // the bare base background.
                AuthStep.Authenticated -> Box(Modifier.fillMaxSize())
            }
        }
        // Checks the outer step rather than the crossfade's current value, so the switcher
        // vanishes at once on leaving NeedsEmail while the email screen is still fading out.
        if (step == AuthStep.NeedsEmail) {
            LanguageSwitcher(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = Spacing.md, end = Spacing.lg),
                hazeState = hazeState,
            )
        }
    }
}

@Composable
private fun Splash() {
    val palette = LocalPalette.current
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.bgBase),
        contentAlignment = Alignment.Center,
    ) {
        // Splash paints the same bgBase as the outer box, so only the accent spinner changes
        // during the fade.
        CircularProgressIndicator(color = palette.accent)
    }
}
