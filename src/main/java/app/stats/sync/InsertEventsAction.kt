/*
 * Inserts the events, then starts a stats request.
 */
package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun insertEventsAction(context: Context, events: List<Event>) {
    StatsUtils.insertEvents(context, events)
    // Insertion runs on the caller's dispatcher; only the request call switches to
    // Dispatchers.Main.
    withContext(Dispatchers.Main) {
        StatsUtils.sendStatsRequest(context)
    }
}
