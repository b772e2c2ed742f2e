/*
 * Stores an event using the supplied context. If the SDK is initialised and the flag allows it, it
 * runs the Firebase event task for the event key on the main dispatcher.
 */
package com.pelririx.android.stats

import android.content.Context
import app.stats.sync.sendFirebaseEventTask
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendEventCoroutine(
    val context: Context,
    val event: Event,
    val enabled: Boolean?,
    val eventKey: InternalEventKey,
    val params: Map<String, Any?>?,
) {
    suspend operator fun invoke() {
        StatsUtils.insertEvent(context, event)
        // A null flag counts as enabled; only an explicit false skips the main-thread task
        if (enabled != false && PelririxStats.sdkState == PelririxStats.SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                // A null params map is passed on as an empty map.
                sendFirebaseEventTask(context, eventKey, params.orEmpty())
            }
        }
    }
}
