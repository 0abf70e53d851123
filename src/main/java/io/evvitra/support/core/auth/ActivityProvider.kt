package io.evvitra.support.core.auth

import androidx.fragment.app.FragmentActivity

/** Supplies the activity that BiometricPrompt is shown on. */
interface ActivityProvider {
    /**
     * Nullable: callers must handle having no activity to show the prompt on.
     */
    fun currentActivity(): FragmentActivity?
}
