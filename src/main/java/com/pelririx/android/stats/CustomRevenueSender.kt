/*
 * Records a custom revenue event. It stores the event and passes the key, amount and currency to
 * PelririxStats. Only once the SDK is initialised does it trigger a stats request on the main
 * dispatcher.
 */
package com.pelririx.android.stats

import app.stats.sync.sendStatsRequestAction
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CustomRevenueSender(
    val event: Event,
    val revenueKey: String,
    val revenue: Double?,
    val currency: String
) {
    suspend operator fun invoke() {
        StatsUtils.insertEvent(PelririxStats.applicationContext, event)
        PelririxStats.onCustomRevenueOccurred(revenueKey, revenue, currency)
        if (PelririxStats.sdkState == PelririxStats.SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                sendStatsRequestAction()
            }
        }
    }
}
