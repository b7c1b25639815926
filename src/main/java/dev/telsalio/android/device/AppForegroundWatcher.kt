/*
 * Counts started activities as an Application lifecycle callback and calls the given action when
 * that count falls to zero, unless the stopping activity is being recreated for a configuration
 * change.
 */
package dev.telsalio.android.device

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Calls [onBackground] when the app leaves the foreground: the last started activity has
 * stopped. A configuration change stops the old activity after the new one has started, so a
 * rotation does not count.
 */
class AppForegroundWatcher(private val onBackground: () -> Unit) : Application.ActivityLifecycleCallbacks {
    /**
     * Activities between onActivityStarted and onActivityStopped. It starts at zero, so the
     * watcher must be registered before any activity starts, or a stop would drive it below zero
     * and it would never read zero at the right time.
     */
    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        // Two started activities give 2. Stopping one leaves 1 and nothing happens; stopping the
        // last leaves 0 and calls onBackground.
        started--
        if (started == 0 && !activity.isChangingConfigurations) onBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
