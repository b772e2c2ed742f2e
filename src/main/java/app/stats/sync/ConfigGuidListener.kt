/*
 * Bridges a preference change callback to a suspended caller. Only changes to the "cfgGuid" key
 * are read, and only a value starting with "b1-" completes the continuation.
 */
package app.stats.sync

import android.content.SharedPreferences
import com.pelririx.android.stats.StatsUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine once a config GUID with the expected prefix has been stored.
class ConfigGuidListener(
    private val preferences: SharedPreferences,
    private val continuation: Continuation<String>
) : SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        val newValue = if (
            key != null && key == "cfgGuid"
        ) {
            // A missing value becomes "", which never starts with "b1-", so it is ignored.
            sharedPreferences.getString(key, "").orEmpty()
        } else return
        if (newValue.startsWith("b1-")) {
            // The listener removed is the one held in StatsUtils. It is removed before the waiting
            // coroutine gets the value.
            preferences.unregisterOnSharedPreferenceChangeListener(StatsUtils.cdoSharedPreferenceChangeListener)
            continuation.resume(newValue)
        }
    }
}
