/*
 * WorkManager worker that sends one stats request through StatsUtils and reports success whenever
 * it returns. Any Exception is logged rather than rethrown, so a failed send does not make
 * WorkManager retry.
 */
package com.pelririx.android.stats.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog

internal class StatsDispatchWorker(private val appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val result = Result.success()
        ALog.d { "Doing Stats request" }
        try { StatsUtils.sendStatsRequest(appContext) } catch (e: Exception) {
            // This logs the exception message, or a fixed text when the message is null.
            ALog.e { e.message ?: "StatsDispatchWorker doWork: exception" }
        }
        return result
    }
    companion object {
        @JvmField
        var requestCounter = 0
    }
}
