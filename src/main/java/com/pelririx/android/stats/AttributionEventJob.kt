/*
 * Stores an attribution event with the supplied context. When the SDK is INITIALISED, it also runs
 * StatsSendJob on the main dispatcher. run returns whatever insertEvent returned, because also
 * passes that result through unchanged.
 */
package com.pelririx.android.stats

import android.content.Context
import app.stats.sync.StatsSendJob
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttributionEventJob(
    private val context: Context,
    private val event: Event
) {

    suspend fun run() =
        StatsUtils.insertEvent(context, event)
            .also {
                if(PelririxStats.sdkState == PelririxStats.SdkState.INITIALISED) {
                    withContext(Dispatchers.Main) {
                        StatsSendJob(context).run()
                    }
                }
            }
}
