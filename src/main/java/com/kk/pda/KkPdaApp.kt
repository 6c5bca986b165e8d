/*
 * Tracks which activity is currently resumed, so code without a view reference can reach it
 * through foregroundActivity(). onCreate calls CrashReporter.install before
 * CrashReporter.flushAsync, then registers lifecycle callbacks. Each resume stores a weak
 * reference, and a pause clears it only when the paused activity is the one stored.
 */
package com.kk.pda

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class KkPdaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        CrashReporter.flushAsync(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                foreground = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // The identity check stops a late pause of an older activity from clearing the
                // reference that a newer activity's resume has already set.
                if (foreground?.get() === activity) foreground = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        /**
         * Volatile so that a read from any thread sees the latest write.
         */
        @Volatile
        private var foreground: WeakReference<Activity>? = null

        /** The activity now in the foreground, or null when none is resumed. */
        fun foregroundActivity(): Activity? = foreground?.get()
    }
}
