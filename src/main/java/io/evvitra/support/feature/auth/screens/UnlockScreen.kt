/*
 * Draws the unlock gate in one of two phases taken from the view model's state: a biometric view
 * or a PIN entry view. On entry the composable passes the biometric setting to the view model,
 * then collects its UI state and looks up the hosting FragmentActivity that biometric calls need.
 * Every button and link forwards to a view model method, and the screen redraws only from the
 * state those calls produce. The biometric kind in the state picks which feature name appears in
 * the texts.
 */
package io.evvitra.support.feature.auth.screens

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.evvitra.support.core.auth.BiometricService
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.l10n.R
import io.evvitra.support.feature.auth.authMessageText
import io.evvitra.support.feature.auth.components.AuthErrorBox
import io.evvitra.support.feature.auth.components.AuthScreenLayout
import io.evvitra.support.feature.auth.components.AuthSubmitButton
import io.evvitra.support.feature.auth.components.BiometricIcon
import io.evvitra.support.feature.auth.components.PinCodeInput

/**
 * Unlock screen with two phases:
 *  - biometric phase: icon, title and prompt, a button that runs the system
 *    biometric prompt (also started automatically when needed) and an
 *    "Enter PIN" text link under it;
 *  - PIN phase: title, PIN cells with an error box above them, an optional
 *    link back to biometrics, a "forgot PIN" link and a logout link.
 */
@Composable
fun UnlockScreen(
    biometricEnabled: Boolean,
    viewModel: UnlockViewModel = hiltViewModel(),
) {
    // Read here only to paint the full-screen base background. Each phase reads the palette again
    // for itself.
    val palette = LocalPalette.current
    // Synchronous on the first composition so the phase is decided before
    // anything paints. A configuration change keeps the phase and typed code.
    rememberSaveable(viewModel, biometricEnabled) {
        viewModel.onScreenEnter(biometricEnabled); true
    }
    // Collection pauses while the lifecycle is below STARTED and restarts when it returns, so
    // nothing is gathered while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // This is null when no FragmentActivity is found in the context chain. The null is passed as
    // is to autoRunIfNeeded and runBiometric.
    val activity = LocalContext.current.findFragmentActivity()

    // BiometricPrompt needs a FragmentActivity: present it automatically
    // when the screen is shown in biometric mode.
    LaunchedEffect(viewModel) { viewModel.autoRunIfNeeded(activity) }

    Box(Modifier.fillMaxSize().background(palette.bgBase), contentAlignment = Alignment.TopStart) {
        // Only the current phase's content is in composition. Switching phases drops whatever the
        // other phase had remembered.
        when (state.phase) {
            UnlockViewModel.Phase.Biometric -> BiometricPhase(state, viewModel, activity)
            UnlockViewModel.Phase.Pin -> PinPhase(state, viewModel)
        }
    }
}

/** Biometric phase: icon, title and prompt, then the unlock button and the "Enter PIN" link. */
@Composable
private fun BiometricPhase(
    state: UnlockViewModel.UiState,
    vm: UnlockViewModel,
    activity: FragmentActivity?,
) {
    val palette = LocalPalette.current
    // Resolved once and used twice, in the prompt line and in the button label, so both always
    // name the same feature.
    val feature = stringResource(biometricFeatureNameRes(state.biometricKind))
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = Spacing.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this box all the height left after the bottom button column is
        // measured. The icon block therefore never overlaps the buttons.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The top padding is a quarter of the available height. For example, 640dp of space
            // gives 160dp of padding, which keeps the icon block at a proportional position rather
            // than a fixed offset.
            Column(
                Modifier.fillMaxWidth().padding(top = maxHeight * 0.25f),
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BiometricIcon(state.biometricKind)
                Text(
                    text = stringResource(R.string.auth_unlock_title),
                    style = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp),
                    color = palette.textPrimary,
                    modifier = Modifier.padding(top = Spacing.md),
                )
                Text(
                    text = stringResource(R.string.auth_unlock_use_biometric, feature),
                    style = TextStyle(fontSize = 15.sp),
                    color = palette.textSecondary,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // navigationBarsPadding keeps the button and the link above the system navigation bar. The
        // bottom padding adds spacing beyond that inset.
        Column(
            Modifier.navigationBarsPadding().padding(bottom = Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The click passes the same, possibly null, activity that the automatic run received.
            // The progress display follows isBiometricRunning from the state, not any local flag.
            AuthSubmitButton(
                stringResource(R.string.auth_unlock_login_with_biometric, feature),
                loadingText = stringResource(R.string.auth_unlock_verifying),
                isLoading = state.isBiometricRunning,
                cornerRadius = Radius.xl,
            ) { vm.runBiometric(activity) }

            // A plain text-link (secondary text color) under the primary button.
            Text(
                text = stringResource(R.string.auth_unlock_enter_pin_action),
                style = DSFont.body,
                color = palette.textSecondary,
                modifier = Modifier.clickable { vm.switchToPin() }.padding(vertical = 10.dp),
            )
        }
    }
}

/**
 * FINGERPRINT and IRIS share the fingerprint wording. Every other kind falls to the face wording.
 */
private fun biometricFeatureNameRes(kind: BiometricService.Kind): Int = when (kind) {
    BiometricService.Kind.FINGERPRINT, BiometricService.Kind.IRIS -> R.string.biometric_feature_fingerprint
    else -> R.string.biometric_feature_face
}

/** Dative form of the biometric feature name. */
private fun biometricFeatureNameDativeRes(kind: BiometricService.Kind): Int = when (kind) {
    // Used only by the PIN phase's switch-back link, whose sentence template takes the inflected
    // form.
    BiometricService.Kind.FINGERPRINT, BiometricService.Kind.IRIS -> R.string.biometric_feature_fingerprint_dative
    else -> R.string.biometric_feature_face
}

/** PIN phase. */
@Composable
private fun PinPhase(state: UnlockViewModel.UiState, vm: UnlockViewModel) {
    val palette = LocalPalette.current
    // The children below call align(CenterHorizontally), so this layout's content is placed in a
    // column scope.
    AuthScreenLayout {
        Column(Modifier.fillMaxWidth().padding(bottom = Spacing.md), verticalArrangement = Arrangement.spacedBy(Spacing.xs), horizontalAlignment = Alignment.CenterHorizontally) {
            // The title and placeholder sit in their own tightly spaced column, which is kept
            // separate from the layout's wider spacing.
            Text(stringResource(R.string.auth_unlock_enter_pin_title), style = DSFont.screenTitle, color = palette.textPrimary)
            Text(stringResource(R.string.auth_pin_verify_placeholder), style = DSFont.body, color = palette.textSecondary)
        }

        // The box appears only while state.error is set. The same non-null check marks the PIN
        // cells as erroneous, so the box and the cell highlight clear together.
        state.error?.let { AuthErrorBox(authMessageText(it)) }

        // The digits live in the view model. Each change goes to onCodeChange, the cells redraw
        // from state.code, and onComplete hands off to submitPin.
        PinCodeInput(
            code = state.code,
            onCodeChange = vm::onCodeChange,
            modifier = Modifier.padding(vertical = Spacing.md),
            isError = state.error != null,
            isDisabled = state.isPinRunning,
            autoFocus = true,
            shakeTrigger = state.shakeTrigger,
            onComplete = vm::submitPin,
        )

        // Offer switching back to biometrics when it is available.
        if (state.canOfferBiometric) {
            // Two string lookups are nested: the dative feature name is resolved first and then
            // substituted into the call-to-action template.
            Text(
                text = stringResource(
                    R.string.auth_unlock_biometric_cta,
                    stringResource(biometricFeatureNameDativeRes(state.biometricKind)),
                ),
                style = DSFont.body,
                color = palette.accent,
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .clickable { vm.switchToBiometric() }
                    .padding(vertical = Spacing.sm),
            )
        }

        // "Forgot PIN" text-link in the secondary text color under the cells.
        Text(
            text = stringResource(R.string.auth_unlock_forgot_pin),
            style = DSFont.body,
            color = palette.textSecondary,
            modifier = Modifier.align(Alignment.CenterHorizontally)
                .clickable { vm.forgotPin() }
                .padding(vertical = Spacing.sm),
        )

        // A separate, smaller 13sp logout link in the error color.
        Text(
            text = stringResource(R.string.auth_unlock_logout),
            style = TextStyle(fontSize = 13.sp),
            color = palette.errorText,
            modifier = Modifier.align(Alignment.CenterHorizontally).clickable { vm.logout() }.padding(vertical = Spacing.sm),
        )
    }
}

/**
 * Climbs the ContextWrapper chain through baseContext until it reaches a FragmentActivity, and
 * returns null for any context that is neither. Because of tailrec the recursion runs as a loop,
 * so long wrapper chains do not grow the stack. For example, a ContextThemeWrapper around the
 * activity resolves in one step.
 */
private tailrec fun Context.findFragmentActivity(): FragmentActivity? =
    when (this) {
        is FragmentActivity -> this
        is ContextWrapper -> baseContext.findFragmentActivity()
        else -> null
    }
