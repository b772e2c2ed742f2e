package app.stats.sync

import android.content.Context
import app.stats.StatsProtocol
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateStatsRequestTask(
    context: Context,
) {
    // Every stored event is converted to JSON before anything is sent.
    val list = StatsUtils.getEvents(context).map {
        it.asJson()
    }

    // With no events, statsInProgress is reset and no request job is created.
    if (list.isEmpty()) {
        StatsProtocol.statsInProgress = false
        ALog.d { "generateStatsRequest: Not sending stats as DB is empty" }
        return
    }

    // The request job is built and run on the IO dispatcher.
    withContext(Dispatchers.IO) {
        StatsRequestJob(context, ArrayList(list)).run()
    }
}
