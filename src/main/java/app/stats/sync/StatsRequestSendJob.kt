package app.stats.sync

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Same as StatsSendJob, but always uses the application context from PelririxStats.
 */
internal class StatsRequestSendJob {
    suspend fun run() {
        val context = PelririxStats.applicationContext
        StatsUtils.sendStatsRequest(context)
    }
}
