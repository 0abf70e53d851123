/*
 * Tracks the most recently resumed FragmentActivity for ActivityProvider users. It holds the
 * activity only through a WeakReference, so a finished activity can still be garbage collected.
 */
package io.evvitra.support.di

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.evvitra.support.core.auth.ActivityProvider
import java.lang.ref.WeakReference
import javax.inject.Inject
import javax.inject.Singleton

/** Keeps the resumed activity (weakly) for BiometricPrompt; registered in SupportApp. */
@Singleton
class CurrentActivityTracker @Inject constructor() : Application.ActivityLifecycleCallbacks, ActivityProvider {
    /**
     * Starts empty, so currentActivity() returns null until a FragmentActivity resumes.
     */
    private var current = WeakReference<FragmentActivity>(null)

    override fun currentActivity(): FragmentActivity? = current.get()

    /**
     * An activity that is not a FragmentActivity leaves the previous reference in place.
     */
    override fun onActivityResumed(activity: Activity) {
        (activity as? FragmentActivity)?.let { current = WeakReference(it) }
    }

    /**
     * Clears only when the destroyed activity is the one held. For example, if A resumes, then B
     * resumes, then A is destroyed, B is kept.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (current.get() === activity) current.clear()
    }

    /**
     * The remaining lifecycle events carry nothing the tracker uses.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
