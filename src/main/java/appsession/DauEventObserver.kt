package appsession

import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Observes app foreground events to track Daily Active Users (DAU) milestones.
 * Fires an event the first time the user enters each DAU milestone window:
 *   Day 1       -> APP_DAU_DAY_1
 *   Days 2–7    -> APP_DAU_DAY_2_TO_7
 *   Days 8–14   -> APP_DAU_DAY_8_TO_14
 *   Days 15–30  -> APP_DAU_DAY_15_TO_30
 *
 * Based on the number of days since the app was first installed.
 */
class DauEventObserver(private val appContext: Context) : DefaultLifecycleObserver {

    /**
     * Registering here makes onResume run each time the whole app comes to the foreground.
     */
    init {
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // This stays 0 if the install time can't be read, so no milestone fires on that resume.
        var durationMillis = 0L
        try {
            durationMillis = System.currentTimeMillis() - StatsUtils.firstInstallTime(appContext)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (durationMillis > 0) {
            // Adding 1 makes the install day day 1. For example, 36 hours after install toDays
            // gives 1, so this is day 2.
            val daysSinceInstall = TimeUnit.MILLISECONDS.toDays(durationMillis).toInt() + 1

            val milestoneKey = when (daysSinceInstall) {
                1 -> InternalEventKey.APP_DAU_DAY_1
                in 2..7 -> InternalEventKey.APP_DAU_DAY_2_TO_7
                in 8..14 -> InternalEventKey.APP_DAU_DAY_8_TO_14
                in 15..30 -> InternalEventKey.APP_DAU_DAY_15_TO_30
                else -> null  // beyond day 30 — skip
            }

            val prefsStore = StatsUtils.prefs(appContext)

            // Each milestone has one boolean pref keyed by the enum name. It fires on the first
            // foreground that falls inside its window.
            if (milestoneKey != null && !prefsStore.prefs.getBoolean(milestoneKey.name, false)) {
                // Mark as fired so it never repeats
                val editor = prefsStore.prefs.edit()
                editor.putBoolean(milestoneKey.name, true)
                // commit writes synchronously, so the flag is stored before the event is sent. A
                // crash after this point loses the event rather than sending it twice.
                editor.commit()

                val dauEvent = StatsUtils.makeEvent(milestoneKey.printableName, null)
                CoroutineScope(Dispatchers.IO).launch {
                    insertDauEventCoroutine(appContext, dauEvent)
                }

                // Also report to Firebase
                PelririxStats.sendFirebaseEvent(milestoneKey.name)
            }
        }
    }
}
