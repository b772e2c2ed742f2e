/*
 * WorkManager worker that sends a config request, then starts lookups for the install referrer and
 * the advertising ID when neither is stored in prefs. A failed config request is logged and
 * swallowed, so the referrer and ID checks still run and the worker still returns success.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.referrer.ReferrerFetcher
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog

internal class ConfigDispatchWorker(
    private val appContext: Context, workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

     override suspend fun doWork(): Result {
        // Success is fixed up front, and no path below returns retry or failure.
        val result = Result.success()
         ALog.d { "Doing Config request" }
        try {
            StatsUtils.sendConfigRequest(appContext)
        } catch (e: Exception) {
            ALog.e { e.message ?: "ConfigDispatchWorker doWork: exception" }
        }

        // A null or blank stored referrer starts a fetch, and its callback only logs and sends a
        // Firebase event.
        if (StatsUtils.prefs(appContext).prefs.getString("install_referer", null).isNullOrBlank()) {
            val referrerFetcher = ReferrerFetcher()
            referrerFetcher.fetchReferrer(appContext) { referral ->
                ALog.d { "doWork: fetching referral from scheduled config. Referral=$referral" }
                PelririxStats.sendFirebaseEvent("event_referral_from_scheduled_config")
            }
        }

         val advid = StatsUtils.prefs(appContext).prefs.getString("advertising_id", null)
         // This follows the same rule as the referrer: only a missing or blank stored ID starts a
         // lookup.
         if (advid.isNullOrBlank()) {
             StatsUtils.getAdvertiserId(appContext) {
                 ALog.d { "doWork: fetching advertisement id from scheduled config. Advid=$it" }
                 PelririxStats.sendFirebaseEvent("event_avdid_from_scheduled_config")

             }
         }


        return result
    }
    companion object {
        @JvmField
        var requestCounter = 0
    }
}
