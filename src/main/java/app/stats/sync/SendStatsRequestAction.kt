package app.stats.sync

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Sends a stats request using the application context held by PelririxStats.
 */
internal suspend fun sendStatsRequestAction(): Unit {
    StatsUtils.sendStatsRequest(PelririxStats.applicationContext)
}
