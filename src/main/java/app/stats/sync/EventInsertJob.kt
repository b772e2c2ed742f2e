/*
 * Wraps a single StatsUtils.insertEvent call for one event and context as a suspendable job.
 */
package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

internal class EventInsertJob(
    private val context: Context,
    private val event: Event
) {
    suspend fun run() {
        StatsUtils.insertEvent(context, event)
    }
}
