/*
 * Stores an ad-click event with the SDK's application context and notifies PelririxStats of the
 * click. Only when the SDK state is INITIALISED does it run a stats request send on the main
 * dispatcher.
 */
package com.pelririx.android.stats

import app.stats.sync.StatsRequestSendJob
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdClickedEventJob(private val event: Event) {
    suspend fun run() {
        StatsUtils.insertEvent(PelririxStats.applicationContext, event)
        PelririxStats.onAdClicked()
        if(PelririxStats.sdkState ==  PelririxStats.SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                StatsRequestSendJob().run()
            }
        }
    }
}
