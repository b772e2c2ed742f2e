/*
 * Calls StatsUtils.sendStatsRequest with PelririxStats.applicationContext, with no local state or
 * checks.
 */
package app.stats.sync

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

internal suspend fun sendStatsRequestOnStart() {
    StatsUtils.sendStatsRequest(PelririxStats.applicationContext)
}
