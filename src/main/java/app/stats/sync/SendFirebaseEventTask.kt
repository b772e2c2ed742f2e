package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import util.toBundle

/**
 * Sends the stats request, then the event to firebase with the params as a bundle
 * */
internal suspend fun sendFirebaseEventTask(
    context: Context,
    eventKey: InternalEventKey,
    params: Map<String, Any?>,
) {
    // The stats request always goes out before the Firebase event.
    StatsUtils.sendStatsRequest(context)

    // The enum constant name is used as the Firebase event name.
    PelririxStats.sendFirebaseEvent(
        eventKey.name,
        toBundle(params)
    )

}
