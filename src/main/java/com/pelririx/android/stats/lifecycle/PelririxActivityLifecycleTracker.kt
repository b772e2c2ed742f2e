/*
 * Acts only on activity creation, and only for an activity created from a MAIN intent with the
 * LAUNCHER category. For such an activity it may record a one-time first-open event, then starts
 * startup initialization on the main dispatcher. The first-open flag is a boolean in the stats
 * preferences, keyed by the InternalEventKey name, and is set only on a fresh install.
 */
package com.pelririx.android.stats.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager.NameNotFoundException
import android.os.Bundle
import app.engagement.ActivityEventSender
import appsession.startupInitializer
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PelririxActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) { }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val intent = activity.intent
        val action = intent?.action
        val categories = intent?.categories

        // Launches from other intents skip both the first-open check and startup initialization.
        if (Intent.ACTION_MAIN == action
            && categories != null
            && categories.contains(Intent.CATEGORY_LAUNCHER)) {

            run {
                InternalEventKey.FIRST_APP_OPEN.run {
                    val prefs = StatsUtils.prefs(activity.applicationContext)
                    // Once the flag is stored, this whole branch is skipped on later launches.
                    if (!prefs.prefs.getBoolean(name, false)) {
                        // Only a fresh install (not an update) counts as the first app open
                        val isAppInstall = try {
                            StatsUtils.firstInstallTime(activity) == StatsUtils.lastUpdateTime(activity)
                        } catch (e: NameNotFoundException) {
                            e.printStackTrace()
                            // If the package lookup fails, the launch is treated as a fresh
                            // install and the event is still recorded.
                            true
                        }
                        // After an update the two times differ and the flag stays unset, so the
                        // check reruns on every launch but never reports.
                        if (isAppInstall) {
                            val editor = prefs.prefs.edit()
                            editor.putBoolean(name, true)
                            // commit writes synchronously, so the flag is persisted before either
                            // event is sent.
                            editor.commit()
                            val event = StatsUtils.makeEvent(printableName, null)
                            CoroutineScope(Dispatchers.IO).launch {
                                ActivityEventSender(
                                    activity,
                                    event
                                ).run()
                            }
                            PelririxStats.sendFirebaseEvent(name)
                        }
                    }
                }
            }
            // Runs for every launcher-created activity, not just the first open.
            CoroutineScope(Dispatchers.Main).launch {
                startupInitializer(activity.applicationContext)
            }
        }
    }

    override fun onActivityResumed(activity: Activity) { }

    override fun onActivityPaused(activity: Activity) { }

    override fun onActivityStopped(activity: Activity) { }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

    override fun onActivityDestroyed(activity: Activity) { }
}
