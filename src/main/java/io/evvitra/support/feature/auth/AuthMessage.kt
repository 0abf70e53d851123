package io.evvitra.support.feature.auth

import androidx.annotation.StringRes

/**
 * A message for the auth UI: either a string resource id or a caught error.
 */
sealed interface AuthMessage {
    /**
     * Holds only the id, so the text is looked up when it is shown.
     */
    data class Res(@StringRes val id: Int) : AuthMessage
    /**
     * Keeps the whole throwable.
     */
    data class Caught(val error: Throwable) : AuthMessage
}
