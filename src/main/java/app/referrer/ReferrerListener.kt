/*
 * Handles the Install Referrer connection outcome and reports a referrer or null to the callback.
 * On OK the referrer is read, saved, logged and passed on. Each failure response code logs, sends
 * an event and reports null. A service disconnect triggers one retry through the fetcher, and the
 * process-wide ReferrerFetcher.connectCount limits how often that happens. Once the counter is
 * nonzero, every later disconnect sends an event and reports null without retrying.
 */
package app.referrer

import android.content.Context
import android.os.DeadObjectException

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog

class ReferrerListener(
    private val client: InstallReferrerClient,
    private val context: Context,
    private val callback: (String?) -> Unit,
    private val fetcher: ReferrerFetcher
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    // Reading installReferrer can throw DeadObjectException if the service process
                    // has died. The finally block ends the connection whether or not the read
                    // succeeds.
                    val response = client.installReferrer
                    val installRef = response.installReferrer
                    // The referrer is persisted through the stats prefs helper before the callback
                    // receives it.
                    StatsUtils.prefs(context).setInstallReferer(installRef)
                    ALog.d { referrerLogMessage(installRef) }
                    callback(installRef)
                } catch (e: DeadObjectException) {
                    ALog.e { deadObjectLogMessage(e) }
                    PelririxStats.sendFirebaseEvent("event_referral_dead_object_caught")
                    callback(null)
                } finally {
                    client.endConnection()
                }
            }
            // For this failure response and the next, null is reported after logging and sending
            // an event, and no referrer is stored.
            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                ALog.d { featureNotSupportedLogMessage() }
                PelririxStats.sendFirebaseEvent("event_referral_feature_not_supported")
                callback(null)
                return
            }
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                ALog.d { serviceUnavailableLogMessage() }
                PelririxStats.sendFirebaseEvent("event_referral_service_unavailable")
                callback(null)
                return
            }
            else -> callback(null)
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // The disconnected client is ended; a retry builds a new one.
        client.endConnection()
        // Example: with the counter at 0, the first disconnect raises it to 1 and calls
        // fetchReferrer with the same callback, which builds a fresh client. A second disconnect
        // then sees 1 and reports null.
        if (ReferrerFetcher.connectCount == 0) {
            ReferrerFetcher.connectCount++
            fetcher.fetchReferrer(context, callback)
        } else {
            PelririxStats.sendFirebaseEvent("event_referral_disconnected")
            callback(null)
        }
    }

    /**
     * These build the log messages. deadObjectLogMessage falls back to fixed text when the
     * exception carries no message.
     */
    private companion object {
        private fun referrerLogMessage(installRef: String): String {
            return "onInstallReferrerSetupFinished: $installRef"
        }

        private fun deadObjectLogMessage(e: DeadObjectException): String {
            return e.message ?: "onInstallReferrerSetupFinished: DeadObjectException"
        }

        private fun featureNotSupportedLogMessage(): String {
            return "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED"
        }

        private fun serviceUnavailableLogMessage(): String {
            return "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE"
        }
    }
}
