/*
 * Records a named revenue event. It stores the event and reports the name alone, with no amount or
 * currency. Only once the SDK is initialised does it run the context-taking stats request on the
 * main dispatcher.
 */
package com.pelririx.android.stats

import app.stats.sync.sendStatsRequestAction2
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultRevenueSender(
    val event: Event,
    val revenueName: String,
) {
    suspend operator fun invoke() {
        StatsUtils.insertEvent(PelririxStats.applicationContext, event)
        PelririxStats.onCustomRevenueOccurred(revenueName)
        if (PelririxStats.sdkState == PelririxStats.SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                sendStatsRequestAction2(PelririxStats.applicationContext)
            }
        }
    }
}
