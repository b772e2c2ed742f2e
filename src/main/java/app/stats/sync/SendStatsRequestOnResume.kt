/*
 * Sends a stats request through StatsUtils with the application context held by PelririxStats.
 */
package app.stats.sync

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

internal suspend fun sendStatsRequestOnResume() {
    StatsUtils.sendStatsRequest(PelririxStats.applicationContext)
}
