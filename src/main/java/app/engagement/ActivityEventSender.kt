/*
 * Stores one event through StatsUtils.insertEvent, using the activity it was built with as the
 * context.
 */
package app.engagement

import android.app.Activity
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

class ActivityEventSender(
    private val activity: Activity,
    private val event: Event
) {
    suspend fun run() {
        StatsUtils.insertEvent(activity, event)
    }
}
