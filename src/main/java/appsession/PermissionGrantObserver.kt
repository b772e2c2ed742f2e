package appsession

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.logging.sdk.ALog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Checks the tracked Android permissions on app foreground and fires an event
 * for every permission that has been granted.
 *
 * The check runs at most once per calendar day (UTC).
 *
 * Permissions that are not declared in the application's AndroidManifest.xml are skipped.
 *
 * Tracked permissions:
 *   Location     -> PERMISSION_LOCATION_GRANTED
 *   Camera       -> PERMISSION_CAMERA_GRANTED
 *   Microphone   -> PERMISSION_MICROPHONE_GRANTED
 *   Contacts     -> PERMISSION_CONTACTS_GRANTED
 *   Phone        -> PERMISSION_PHONE_GRANTED
 *   Storage      -> PERMISSION_STORAGE_GRANTED
 *   Notification -> PERMISSION_NOTIFICATION_GRANTED
 *   SMS          -> PERMISSION_SMS_GRANTED
 *   Call Log     -> PERMISSION_CALLLOG_GRANTED
 *   Overlay      -> PERMISSION_OVERLAY_GRANTED
 */
class PermissionGrantObserver(private val appContext: Context) : DefaultLifecycleObserver {

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * The check runs on every foreground, but the date gate inside limits real work to once per
     * UTC day.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        checkPermissionGrants(appContext)
    }

    fun checkPermissionGrants(context: Context) {
        val prefs = StatsUtils.prefs(context)
        // The date uses UTC and Locale.US, so the stored string stays comparable when the device's
        // time zone or locale changes.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

        // Only run the check once per calendar day
        if (prefs.prefs.getString("permissions_last_check_date", null) == today) return

        // An event fires only for a permission that is both declared and currently granted. A
        // granted permission fires again on each day's check, not just once.
        permissionEvents.forEach { (permission, eventKey) ->
            if (isPermissionDeclared(context, permission) &&
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            ) {
                val event = StatsUtils.makeEvent(eventKey.printableName, null)
                // The insert runs on IO in its own scope. The Firebase event below is sent without
                // waiting for it.
                CoroutineScope(Dispatchers.IO).launch {
                    insertPermissionEventCoroutine(context, event)
                }
                PelririxStats.sendFirebaseEvent(eventKey.name)
            } else {
                ALog.d { "Permission $permission not declared in the manifest. Skipping it" }
            }
        }

        // Overlay permission is checked through Settings.canDrawOverlays,
        // only if SYSTEM_ALERT_WINDOW is declared in the manifest.
        if (isPermissionDeclared(context, android.Manifest.permission.SYSTEM_ALERT_WINDOW) &&
            Settings.canDrawOverlays(context)
        ) {
            // Overlay is kept out of permissionEvents and checked through Settings.canDrawOverlays
            // instead of checkSelfPermission.
            val event = StatsUtils.makeEvent(InternalEventKey.PERMISSION_OVERLAY_GRANTED.printableName, null)
            CoroutineScope(Dispatchers.IO).launch {
                insertPermissionEventCoroutine(context, event)
            }
            PelririxStats.sendFirebaseEvent(InternalEventKey.PERMISSION_OVERLAY_GRANTED.name)
        }

        // Record that we've done today's check
        prefs.prefs.edit().putString("permissions_last_check_date", today).apply()
    }

    /**
     * mapOf keeps insertion order, so events fire in the order listed.
     */
    companion object {
        /**
         * Returns true only if [permission] is declared in the application's
         * AndroidManifest.xml. Uses the [PackageManager.GET_PERMISSIONS] flag so
         * the requestedPermissions array is populated.
         */
        private fun isPermissionDeclared(context: Context, permission: String): Boolean {
            // Any lookup failure counts as undeclared, so that permission is skipped instead of
            // aborting the whole check.
            return try {
                context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                    .requestedPermissions
                    ?.contains(permission) == true
            } catch (e: Exception) {
                false
            }
        }

        /** Maps each tracked runtime permission to its corresponding InternalEventKey. */
        private val permissionEvents: Map<String, InternalEventKey> = mapOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION    to InternalEventKey.PERMISSION_LOCATION_GRANTED,
            android.Manifest.permission.CAMERA                  to InternalEventKey.PERMISSION_CAMERA_GRANTED,
            android.Manifest.permission.RECORD_AUDIO            to InternalEventKey.PERMISSION_MICROPHONE_GRANTED,
            android.Manifest.permission.READ_CONTACTS           to InternalEventKey.PERMISSION_CONTACTS_GRANTED,
            android.Manifest.permission.READ_PHONE_STATE        to InternalEventKey.PERMISSION_PHONE_GRANTED,
            android.Manifest.permission.READ_EXTERNAL_STORAGE   to InternalEventKey.PERMISSION_STORAGE_GRANTED,
            android.Manifest.permission.POST_NOTIFICATIONS      to InternalEventKey.PERMISSION_NOTIFICATION_GRANTED,
            android.Manifest.permission.RECEIVE_SMS             to InternalEventKey.PERMISSION_SMS_GRANTED,
            android.Manifest.permission.READ_CALL_LOG           to InternalEventKey.PERMISSION_CALLLOG_GRANTED,
        )
    }
}
