/*
 * Holds the stats library's persisted identifiers, settings and counters in the private
 * "pelririx_stats_pref" SharedPreferences. The client id is created on first request and then
 * reused. apid and acid come from preferences first, then from manifest meta-data, and the lookup
 * result is saved. Either one throws InitException when it ends up missing or blank. The setters
 * each write one key through edit with no commit flag, so writes are applied asynchronously. prefs
 * is public so callers such as SessionTracker read and write keys directly.
 */
package eventstore

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.edit
import com.pelririx.android.stats.exceptions.InitException
import com.pelririx.logging.sdk.ALog
import java.lang.ref.WeakReference
import java.util.UUID

internal class PreferencesStore(context: Context) {

    /**
     * Only the manifest lookups use this application context. If it has been collected, the lookup
     * is skipped and the id stays null, which leads to the exception below.
     */
    private val contextRef = WeakReference(context.applicationContext)
    val prefs: SharedPreferences = context
        .getSharedPreferences("pelririx_stats_pref", Context.MODE_PRIVATE)

    fun getOrCreateClientId(): String {
        var clientId = prefs.getString("clid", null)
        if (clientId == null) {
            // A "b1-" prefix plus a random UUID, stored at once so later calls return the same id
            // until the preferences are cleared.
            clientId = "b1-${UUID.randomUUID()}"
            setClientId(clientId)
        }
        return clientId
    }

    fun setClientId(value: String) {
        prefs.edit { putString("clid", value) }
    }

    fun getApid(): String {
        var apid = prefs.getString("apid", null)

        if (apid == null) {
            try {
                val context = contextRef.get()
                if (context != null) {
                    val applicationInfo = context.packageManager
                        ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    if (applicationInfo != null) {
                        // A null metaData makes getString throw NullPointerException, which the
                        // catch below logs and treats as not found.
                        apid = applicationInfo.metaData.getString("com.pelririx.android.apid")
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                ALog.e { appIdErrorMessage(e) }
            } catch (e: NullPointerException) {
                ALog.e { appIdErrorMessage(e) }
            }
            // The lookup result is saved even when null. Putting null removes the key, so the next
            // call repeats the manifest lookup.
            prefs.edit { putString("apid", apid) }
        }

        // A blank value such as "   " has already been saved above, so it is returned from
        // preferences and throws on every call.
        if (apid == null || apid.isBlank()) {
            throw InitException("Please add apid to manifest or call setApid()")
        }
        return apid
    }

    /**
     * Same lookup, caching and failure rules as getApid, using the "acid" key and meta-data entry.
     */
    fun getAcid(): String {
        var acid = prefs.getString("acid", null)

        if (acid == null) {
            try {
                val context = contextRef.get()
                if (context != null) {
                    val applicationInfo = context.packageManager
                        ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    if (applicationInfo != null) {
                        acid = applicationInfo.metaData.getString("com.pelririx.android.acid")
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                ALog.e { accountIdErrorMessage(e) }
            } catch (e: NullPointerException) {
                ALog.e { accountIdErrorMessage(e) }
            }
            prefs.edit { putString("acid", acid) }
        }

        if (acid == null || acid.isBlank()) {
            throw InitException("Please add acid to manifest or call setAcid()")
        }
        return acid
    }

    fun setInstallReferer(installReferer: String?) {
        prefs.edit { putString("install_referer", installReferer) }
    }

    fun getCgid(): String {
        // An unset cgid reads as an empty string, never null.
        return prefs.getString("cgid", "") ?: ""
    }

    fun setCgid(value: String) {
        prefs.edit { putString("cgid", value) }
    }

    fun setLatestDauTimestamp(timestamp: Long) {
        prefs.edit { putLong("latest_dau_timestamp", timestamp) }
    }

    fun putSetting(key: String, value: Any?) {
        // Hyphens become underscores, so "ad-limit" is stored as "ad_limit".
        val setting = key.replace("-", "_")
        // Values of any other type, including null, fall through every branch and nothing is
        // written.
        when (value) {
            is Int -> {
                prefs.edit { putInt(setting, value) }
            }
            is String -> {
                prefs.edit { putString(setting, value) }
            }
            is Long -> {
                prefs.edit { putLong(setting, value) }
            }
            is Boolean -> {
                prefs.edit { putBoolean(setting, value) }
            }
        }
    }

    fun setAdViewCount(value: Long) {
        prefs.edit { putLong("ad_view_count", value) }
    }

    fun setAdClickCount(value: Long) {
        prefs.edit { putLong("ad_click_count", value) }
    }

    fun setCustomRevenueOccurrences(value: Long) {
        // The key is exactly "custom_revenue_occurences", and readers must use that same string.
        prefs.edit { putLong("custom_revenue_occurences", value) }
    }

    fun setAdvertisingId(advertisingId: String?) {
        // Passing null removes the stored advertising id.
        prefs.edit { putString("advertising_id", advertisingId) }
    }

    fun setLastAppSessionTimestamp(timestamp: Long) {
        prefs.edit { putLong("last_app_session_timestamp", timestamp) }
    }

    fun setLastAppDauDate(date: String?) {
        prefs.edit { putString("last_app_dau_date", date) }
    }

    fun setLastAppSessionDuration(duration: Long) {
        prefs.edit { putLong("last_app_session_duration", duration) }
    }

    fun markCdoClidReceived() {
        prefs.edit { putBoolean("is_cdo_clid_received", true) }
    }

    /**
     * Builds log text from the exception message, falling back to a fixed label that names the id
     * and exception type when the message is null.
     */
    private companion object {
        fun appIdErrorMessage(e: PackageManager.NameNotFoundException): String =
            e.message ?: "appId get: NameNotFoundException"

        fun appIdErrorMessage(e: NullPointerException): String =
            e.message ?: "appId get: NullPointerException"

        fun accountIdErrorMessage(e: PackageManager.NameNotFoundException): String =
            e.message ?: "accountId get: NameNotFoundException"

        fun accountIdErrorMessage(e: NullPointerException): String =
            e.message ?: "accountId get: NullPointerException"
    }
}
