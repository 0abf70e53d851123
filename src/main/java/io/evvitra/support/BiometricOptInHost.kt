/*
 * Offers biometric unlock to the user once, through a confirm dialog, and enables it only after a
 * successful biometric check. The offer appears only when three things hold: the device reports a
 * kind other than NONE, the keystore does not hold "1" under BIO_ENABLED, and the session has not
 * yet recorded the prompt as shown. Dismissing the dialog, tapping "later" or finishing the
 * confirm flow each call session.markBiometricPromptShown, so the offer does not return. Three
 * remembered flags decide which dialog is composed, and a failure in enableBiometric raises a
 * separate error dialog.
 */
package io.evvitra.support

import androidx.activity.compose.LocalActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.auth.BiometricService
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.storage.KeystoreKey
import io.evvitra.support.core.storage.KeystoreStore
import kotlinx.coroutines.launch

@Composable
fun BiometricOptInHost(
    session: AuthSession,
    keystore: KeystoreStore,
    biometric: BiometricService,
) {
    val ctx = LocalContext.current
    // This is null when the host activity is not a FragmentActivity, and the confirm button
    // handles that case.
    val activity = LocalActivity.current as? FragmentActivity
    val scope = rememberCoroutineScope()

    // Keeps the effect body from setting promptShown a second time while this composable stays in
    // composition.
    val firstShow = remember { mutableStateOf(false) }
    val promptShown = remember { mutableStateOf(false) }
    val errorShown = remember { mutableStateOf(false) }
    // FACE selects the face wording, and every other kind, NONE included, falls back to the
    // fingerprint wording.
    val featureName = stringResource(
        if (biometric.availableKind() == BiometricService.Kind.FACE) {
            R.string.biometric_feature_face
        } else {
            R.string.biometric_feature_fingerprint
        },
    )

    // The Unit key makes this run once on entering composition. For example, a kind other than
    // NONE, a stored value of "0" and an unset session flag open the dialog.
    LaunchedEffect(Unit) {
        if (firstShow.value) return@LaunchedEffect
        if (biometric.availableKind() == BiometricService.Kind.NONE) return@LaunchedEffect
        if (keystore.string(KeystoreKey.BIO_ENABLED) == "1") return@LaunchedEffect
        if (session.biometricPromptShown) return@LaunchedEffect
        firstShow.value = true
        promptShown.value = true
    }

    if (promptShown.value) {
        AlertDialog(
            onDismissRequest = {
                session.markBiometricPromptShown()
                promptShown.value = false
            },
            title = { Text(stringResource(R.string.biometric_opt_in_title, featureName)) },
            text = { Text(stringResource(R.string.biometric_opt_in_description, featureName)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        promptShown.value = false
                        val act = activity
                        if (act == null) {
                            // No Activity available — we cannot surface a BiometricPrompt. Mark
                            // the first-show flag and silently give up so we don't keep retrying.
                            session.markBiometricPromptShown()
                            return@TextButton
                        }
                        val title = ctx.getString(R.string.biometric_opt_in_confirm_prompt, featureName)
                        val cancel = ctx.getString(R.string.biometric_prompt_cancel)
                        scope.launch {
                            // The title and cancel strings are read with ctx.getString before
                            // launch, since stringResource only works in composition. The prompt
                            // suspends until the user finishes, and a false result leaves
                            // biometrics off.
                            val ok = biometric.prompt(act, title, cancel)
                            // First-show flag flips regardless so we never re-prompt — including
                            // on cancel.
                            session.markBiometricPromptShown()
                            if (ok) {
                                try {
                                    // The prompt flag is already set at this point, so a thrown
                                    // exception only shows the error dialog and never re-offers
                                    // the prompt.
                                    session.enableBiometric()
                                } catch (_: Exception) {
                                    errorShown.value = true
                                }
                            }
                        }
                    },
                ) { Text(stringResource(R.string.biometric_opt_in_enable)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    session.markBiometricPromptShown()
                    promptShown.value = false
                }) {
                    Text(stringResource(R.string.biometric_opt_in_later))
                }
            },
        )
    }

    // This dialog is independent of promptShown, which the confirm click already cleared, and both
    // of its exits just clear errorShown.
    if (errorShown.value) {
        AlertDialog(
            onDismissRequest = { errorShown.value = false },
            confirmButton = {
                TextButton(onClick = { errorShown.value = false }) {
                    Text(stringResource(R.string.biometric_opt_in_ok))
                }
            },
            title = { Text(stringResource(R.string.biometric_opt_in_error_title)) },
            text = { Text(stringResource(R.string.biometric_opt_in_error_description)) },
        )
    }
}
