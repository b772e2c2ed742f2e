/*
 * Schedules StatsDispatchWorker as one uniquely named periodic job, with its period in hours read
 * from stored preferences. scheduleStatsWork logs the interval through statsIntervalMessage and
 * uses the same value for both the repeat period and the initial delay, so nothing runs
 * immediately. Enqueuing with UPDATE under the fixed name replaces the existing job's settings on
 * each call.
 */
package app.scheduling

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.workers.StatsDispatchWorker
import com.pelririx.logging.sdk.ALog
import java.util.concurrent.TimeUnit

abstract class StatsWorkScheduler {
    companion object {
        @JvmStatic
        fun statsIntervalMessage(value: Long) = "Interval that Stats set to $value hours"

        @JvmStatic
        fun scheduleStatsWork(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // With no stored value this is 8, so the worker first runs about 8 hours after
            // scheduling and every 8 hours after that.
            val statsIntervalHours = StatsUtils.prefs(context).prefs.getInt(
                "stats_request_interval", 8
            ).toLong()

            ALog.d { statsIntervalMessage(statsIntervalHours) }

            val workRequest = PeriodicWorkRequestBuilder<StatsDispatchWorker>(
                statsIntervalHours, TimeUnit.HOURS
            ).addTag("quick_stats_dispatch_worker")
                .setInitialDelay(
                    statsIntervalHours, TimeUnit.HOURS
                )
                .build()

            workManager.enqueueUniquePeriodicWork(
                "quick_stats_dispatch_worker",
                ExistingPeriodicWorkPolicy.UPDATE,
                workRequest
            )
        }
    }
}
