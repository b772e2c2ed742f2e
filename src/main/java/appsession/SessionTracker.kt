/*
 * Reports app sessions, session lengths, a first-session length and daily active use by watching
 * the whole process's lifecycle. The constructor registers the instance with
 * ProcessLifecycleOwner. onResume may start a session and may send the once-a-day event. onPause
 * closes a started session by measuring from the stored start timestamp. The two sides share state
 * only through the SharedPreferences returned by StatsUtils.prefs, where
 * key_new_app_session_started links a resume to its pause. Every event goes through trackEvent,
 * which hands it to insertEventCoroutine on an IO coroutine and also sends it to Firebase.
 */
package appsession

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.toBundle

internal class SessionTracker(private val context: Context) : DefaultLifecycleObserver {

    companion object {
        /** Session timeout in milliseconds */
        val SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10)

        /**
         * The stored event is named by printableName, but the Firebase copy uses the enum name;
         * the insert is launched without waiting, so this returns before the event is stored.
         */
        fun trackEvent(context: Context, internalEvent: InternalEventKey, params: Map<String, Any>?) {
            val event = StatsUtils.makeEvent(internalEvent.printableName, params)
            CoroutineScope(Dispatchers.IO).launch {
                insertEventCoroutine(context, event)
            }
            val bundle = if (params != null) {
                toBundle(params)
            } else {
                null
            }
            PelririxStats.sendFirebaseEvent(internalEvent.name, bundle)
        }
    }

    init {
        // Each instance adds itself as an observer, so resume and pause follow the app's
        // foreground state rather than any single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        trackSession()
        trackDau()
    }

    override fun onPause(owner: LifecycleOwner) {
        val prefs = StatsUtils.prefs(context)
        // Only a resume that started a new session sets this flag. Clearing it with a synchronous
        // commit means a later pause, after a resume within the timeout, reports nothing.
        if (prefs.prefs.getBoolean("key_new_app_session_started", false)) {
            prefs.prefs.edit(commit = true) { putBoolean("key_new_app_session_started", false) }
            // Measured from the session's start timestamp: started at 1,000,000 and paused at
            // 1,300,000 gives 300,000 ms.
            val sessionDuration = System.currentTimeMillis() - prefs.prefs.getLong("last_app_session_timestamp", 0L)
            prefs.setLastAppSessionDuration(sessionDuration)
            trackEvent(
                context, InternalEventKey.APP_SESSION_DURATION,
                mapOf("duration" to sessionDuration)
            )

            // This key acts as a latch that is set once, so the first-session duration is sent at
            // most once per stored preferences.
            if (!prefs.prefs.getBoolean("FIRST_APP_SESSION_DURATION", false)) {
                // Skipped after an update; reported anyway when the install times can't be read
                try {
                    val firstInstallTime: Long = StatsUtils.firstInstallTime(context)
                    val lastUpdateTime: Long = StatsUtils.lastUpdateTime(context)
                    if (firstInstallTime != lastUpdateTime) {
                        // Returning here skips the latch, so this check runs again on every later
                        // pause that closes a session; super.onPause is still called first.
                        super.onPause(owner)
                        return
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                prefs.prefs.edit(commit = true) { putBoolean("FIRST_APP_SESSION_DURATION", true) }
                trackEvent(
                    context, InternalEventKey.FIRST_APP_SESSION_DURATION,
                    mapOf("duration" to sessionDuration)
                )
            }
        }
        super.onPause(owner)
    }

    private fun trackSession() {
        val currentTimeMillis = System.currentTimeMillis()

        val prefs = StatsUtils.prefs(context)
        val lastAppSessionTimestamp = prefs.prefs.getLong("last_app_session_timestamp", 0L)
        // With the stored timestamp defaulting to 0, the first launch always starts a session.
        // With the 600,000 ms timeout, a resume 700,000 ms after the last session start begins a
        // new one, while 500,000 ms does not.
        if (currentTimeMillis - lastAppSessionTimestamp > SESSION_TIMEOUT_MS) {
            // The timestamp changes only when a session starts, so the timeout counts from the
            // session start and not from the last pause.
            prefs.prefs.edit(commit = true) { putBoolean("key_new_app_session_started", true) }
            prefs.setLastAppSessionTimestamp(currentTimeMillis)

            trackEvent(context, InternalEventKey.APP_SESSION, null)
        }
    }

    private fun trackDau() {
        val prefs = StatsUtils.prefs(context)
        val lastAppDauDate = prefs.prefs.getString("last_app_dau_date", null)
        // Days are compared as UTC "yyyy-MM-dd" strings, so the event fires once per UTC day; a
        // null stored date on first run always differs.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val currentDate = dateFormat.format(Date())
        if (lastAppDauDate != currentDate) {
            prefs.setLastAppDauDate(currentDate)
            trackEvent(context, InternalEventKey.APP_DAU, null)
        }
    }
}
