package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.StatsUtils

/**
 * Sends the stats request for the given context.
 */
internal suspend fun sendStatsRequestAction2(context: Context) {
    // This only passes the same context on to StatsUtils.sendStatsRequest.
    StatsUtils.sendStatsRequest(context)
}
