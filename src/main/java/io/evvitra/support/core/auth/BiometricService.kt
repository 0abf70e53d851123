/*
 * Reports whether strong biometrics can authenticate and which sensor kind to show, and runs a
 * BiometricPrompt as a suspending call. availableKind checks BiometricManager first, then probes
 * package-manager features in the order face, fingerprint, iris. prompt switches to the main
 * dispatcher, resumes true on success and false on error, and dismisses the prompt if the
 * coroutine is cancelled.
 */
package io.evvitra.support.core.auth

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Whether biometrics can be used on this device, and a Kind for copy/iconography.
 */
class BiometricService(private val context: Context) {

    enum class Kind { FACE, FINGERPRINT, IRIS, NONE }

    fun availableKind(): Kind {
        val bm = BiometricManager.from(context)
        // Any result other than BIOMETRIC_SUCCESS for strong authenticators yields NONE, so the
        // feature checks never run.
        if (bm.canAuthenticate(BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            return Kind.NONE
        }
        val pm = context.packageManager
        // Order settles ties: a device with both face and fingerprint reports FACE. Below API 29,
        // face and iris are skipped. When no feature matches, the result falls back to
        // FINGERPRINT.
        return when {
            Build.VERSION.SDK_INT >= 29 &&
                pm.hasSystemFeature("android.hardware.biometrics.face") -> Kind.FACE
            pm.hasSystemFeature("android.hardware.fingerprint") -> Kind.FINGERPRINT
            Build.VERSION.SDK_INT >= 29 &&
                pm.hasSystemFeature("android.hardware.biometrics.iris") -> Kind.IRIS
            else -> Kind.FINGERPRINT
        }
    }

    suspend fun prompt(activity: FragmentActivity, title: String, negative: String): Boolean = withContext(Dispatchers.Main.immediate) {
        suspendCancellableCoroutine { cont ->
            val executor = ContextCompat.getMainExecutor(activity)
            val bp = BiometricPrompt(activity, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // The isActive guard stops a late callback after cancellation from
                        // resuming the continuation a second time.
                        if (cont.isActive) cont.resume(true)
                    }
                    // Errors, including a tap on the negative button, resume false.
                    // onAuthenticationFailed is not overridden, so a rejected attempt leaves the
                    // prompt open and waiting.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (cont.isActive) cont.resume(false)
                    }
                })

            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setNegativeButtonText(negative)
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .build()

            bp.authenticate(info)

            // Dismiss the prompt if the coroutine is cancelled first.
            cont.invokeOnCancellation { bp.cancelAuthentication() }
        }
    }
}
