/*
 * Triggers StatsUtils.sendStatsRequest with the context given at construction.
 */
package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.StatsUtils

internal class StatsSendJob(
    private val context: Context
) {
    suspend fun run() {
        StatsUtils.sendStatsRequest(context)
    }
}
