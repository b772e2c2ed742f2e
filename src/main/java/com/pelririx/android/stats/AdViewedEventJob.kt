/*
 * Stores an ad-view event and calls PelririxStats.onAdViewed once the insert returns. Then, only
 * if the SDK is INITIALISED, it switches to the main dispatcher to call sendStatsRequestOnResume.
 */
package com.pelririx.android.stats

import app.stats.sync.sendStatsRequestOnResume
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdViewedEventJob(private val event: Event) {
    suspend fun run() {
        StatsUtils.insertEvent(PelririxStats.applicationContext, event).also {
            PelririxStats.onAdViewed()
        }
        if(PelririxStats.sdkState ==  PelririxStats.SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                sendStatsRequestOnResume()
            }
        }
    }
}
