package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.SubEvent

/**
 * Stores a new sub event or updates the renew count of a stored one, then reports the renew count to Firebase.
 * Nothing is reported when the stored renew count is unchanged.
 */
internal suspend fun syncSubEvent(context: Context, subEvent: SubEvent) {
    // Stored sub events are keyed by order id, so one order id maps to at most one stored row.
    val existingSubInDb = StatsUtils.getSubEvent(context, subEvent.orderId)
    if (existingSubInDb != null) {
        if (subEvent.renewCount != existingSubInDb.renewCount) {
            StatsUtils.updateSubEvent(context, subEvent.orderId, subEvent.renewCount)
        } else {
            // An unchanged renew count skips the Firebase report, so repeated syncs of the same
            // event report nothing.
            return
        }
    } else {
        StatsUtils.insertSubEvent(context, subEvent)
    }
    StatsUtils.sendSubEventToFirebase(subEvent.renewCount)
}
