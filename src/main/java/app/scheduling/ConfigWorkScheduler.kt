/*
 * Schedules ConfigDispatchWorker as a single named periodic job whose period comes from stored
 * preferences. scheduleConfigWork reads the interval and logs it through configIntervalMessage. It
 * then builds a request whose first run is also delayed by one full interval. The request is
 * enqueued under a unique name with UPDATE, so repeated calls change the existing job instead of
 * adding another.
 */
package app.scheduling

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.workers.ConfigDispatchWorker
import com.pelririx.logging.sdk.ALog
import java.util.concurrent.TimeUnit

abstract class ConfigWorkScheduler {
    companion object {
        @JvmStatic
        fun configIntervalMessage(value: Long) =
            "Interval that DAU (config-worker) is running is $value hours"

        @JvmStatic
        fun scheduleConfigWork(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // Defaults to 8 when the key is absent, which gives an 8-hour period and an 8-hour
            // delay before the first run.
            val configIntervalHours = StatsUtils.prefs(context).prefs.getInt(
                "config_request_interval", 8
            ).toLong()

            ALog.d { configIntervalMessage(configIntervalHours) }

            val workRequest = PeriodicWorkRequestBuilder<ConfigDispatchWorker>(
                configIntervalHours, TimeUnit.HOURS
            ).addTag("quick_config_dispatch_worker")
                .setInitialDelay(configIntervalHours, TimeUnit.HOURS)
                .build()

            workManager.enqueueUniquePeriodicWork(
                "quick_config_dispatch_worker",
                ExistingPeriodicWorkPolicy.UPDATE,
                workRequest
            )
        }
    }
}
