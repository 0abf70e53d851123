package io.evvitra.support.feature.auth

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.ServerCode
import io.evvitra.support.core.network.ApiException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import javax.net.ssl.SSLException

/**
 * Maps a thrown [Throwable] to a localized, user-actionable message for the auth flow.
 *
 * Strategy:
 * 1. Network errors → TLS / timeout / offline / generic network text, followed by the
 *    cause's class name and the host when known.
 * 2. `ApiException` with a known [ServerCode] → its dedicated copy.
 * 3. `ApiException` with a status code → status-class copy (400/401/403/429/5xx).
 * 4. Anything else → generic catch-all.
 */
fun describeAuthError(context: Context, error: Throwable): String {
    // Non-API throwables get no network diagnosis, only the catch-all text.
    val api = error as? ApiException ?: return context.getString(R.string.errors_generic)

    // Prefer diagnostic detail when the failure is transport-level.
    if (api.isNetwork) return describeNetworkError(context, api)

    val knownCode = ServerCode.fromRaw(api.serverCode)
    if (knownCode != null) {
        // A known code can still map to null (INSTALLATION_NOT_FOUND) and then falls through to
        // the status-class copy.
        describeServerCode(context, knownCode, api)?.let { return it }
    }
    return when {
        // 5xx is checked first, and any 4xx not listed below gets the generic HTTP text.
        api.status >= 500 -> context.getString(R.string.errors_http_server_error)
        api.status == 401 -> context.getString(R.string.errors_http_unauthorized)
        api.status == 403 -> context.getString(R.string.errors_http_forbidden)
        api.status == 429 -> context.getString(R.string.errors_http_rate_limited)
        api.status == 400 -> context.getString(R.string.errors_http_bad_request)
        else -> context.getString(R.string.errors_http_generic)
    }
}

/** True when [error] is a backend `ApiException` carrying [code]. */
fun isServerCode(error: Throwable, code: ServerCode): Boolean =
    (error as? ApiException)?.serverCode == code.raw

private fun describeNetworkError(context: Context, api: ApiException): String {
    // Walk the whole cause chain to pick the most specific headline.
    val chain = generateSequence(api.cause) { it.cause }.toList()
    // TLS outranks timeout, and timeout outranks offline, when one chain holds several of these
    // causes.
    val looksLikeTls = chain.any { it is SSLException || it is CertificateException }
    val looksLikeTimeout = chain.any {
        // InterruptedIOException is the superclass of SocketTimeoutException, so any interrupted
        // I/O is shown as a timeout.
        it is SocketTimeoutException ||
            it is InterruptedIOException ||
            it::class.java.simpleName.contains("Timeout")
    }
    // A ConnectException is treated as offline, the same as a failed DNS lookup.
    val looksLikeDns = chain.any { it is UnknownHostException || it is ConnectException }

    val headline = when {
        looksLikeTls -> context.getString(R.string.errors_net_tls)
        looksLikeTimeout -> context.getString(R.string.errors_net_timeout)
        looksLikeDns -> context.getString(R.string.errors_net_offline)
        else -> context.getString(R.string.errors_network)
    }

    val parts = buildList {
        // Only the direct cause's class name is shown, not the deepest one, e.g. "headline
        // (SocketTimeoutException, host)".
        api.cause?.let { add(it::class.java.simpleName) }
        api.host?.takeIf { it.isNotEmpty() }?.let { add(it) }
    }
    return if (parts.isEmpty()) headline else "$headline (${parts.joinToString(", ")})"
}

private fun describeServerCode(context: Context, code: ServerCode, api: ApiException): String? =
    when (code) {
        // Null makes the caller fall back to the status-based message.
        ServerCode.INSTALLATION_NOT_FOUND -> null
        ServerCode.OTP_INVALID -> context.getString(R.string.errors_otp_invalid)
        ServerCode.CHALLENGE_INVALID,
        ServerCode.CHALLENGE_STALE,
        -> context.getString(R.string.errors_session_expired)
        ServerCode.PIN_ALREADY_SET -> context.getString(R.string.errors_pin_already_set)
        ServerCode.PIN_WRONG -> {
            val retries = api.retriesLeft
            // Zero or missing retries fall back to the plain wrong-PIN text. The count is passed
            // twice, once to pick the plural form and once as its format argument.
            if (retries != null && retries > 0) {
                context.resources.getQuantityString(
                    R.plurals.errors_pin_wrong_with_retries,
                    retries,
                    retries,
                )
            } else {
                context.getString(R.string.errors_pin_wrong)
            }
        }
        // A missing or unparseable lockedUntil falls back to the undated locked message.
        ServerCode.PIN_LOCKED -> api.lockedUntil
            ?.let { iso -> formatHHmm(iso) }
            ?.let { hhmm -> context.getString(R.string.errors_pin_locked_until, hhmm) }
            ?: context.getString(R.string.errors_pin_locked)
        ServerCode.REFRESH_LOCKED -> context.getString(R.string.errors_refresh_locked)
        ServerCode.REFRESH_INVALID -> context.getString(R.string.errors_refresh_invalid)
        ServerCode.DEVICE_REVOKED -> context.getString(R.string.errors_device_revoked)
        ServerCode.RECOVERY_REQUIRED -> context.getString(R.string.errors_recovery_required)
        ServerCode.ACCOUNT_BLOCKED -> context.getString(R.string.errors_account_blocked)
        ServerCode.RATE_LIMITED -> context.getString(R.string.errors_rate_limited)
        // No else branch, so every new ServerCode needs a branch here or this will not compile.
        ServerCode.BIOMETRIC_NOT_ALLOWED -> context.getString(R.string.errors_biometric_not_supported)
    }

/** Extracts `HH:mm` in the device's default zone from an ISO-8601 timestamp. Returns null on parse error. */
fun formatHHmm(isoString: String): String? =
    runCatching {
        // Accept either a UTC instant ("...Z") or a timestamp with an explicit offset —
        // try both before giving up.
        val instant = runCatching { Instant.parse(isoString) }.getOrElse {
            // If this parse also throws, the outer runCatching turns it into null.
            OffsetDateTime.parse(isoString).toInstant()
        }
        val zoned = instant.atZone(ZoneId.systemDefault()).toLocalTime()
        // Locale.US keeps the digits ASCII. For example, 14:05Z in a UTC+2 zone gives "16:05".
        String.format(Locale.US, "%02d:%02d", zoned.hour, zoned.minute)
    }.getOrNull()

/**
 * Resolves an [AuthMessage] to display text inside a composable. String resources go
 * through `stringResource`; caught throwables are mapped via [describeAuthError].
 */
@Composable
fun authMessageText(message: AuthMessage): String = when (message) {
    is AuthMessage.Res -> stringResource(message.id)
    is AuthMessage.Caught -> describeAuthError(LocalContext.current, message.error)
}
