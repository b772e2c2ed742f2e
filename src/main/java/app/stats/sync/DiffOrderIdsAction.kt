package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.StatsUtils

// Returns the stored IAP and subscription order ids that are not among the known ones.
internal suspend fun diffOrderIdsAction(context: Context, knownIapOrderIds: List<String?>, knownSubOrderIds: List<String?>): Pair<Set<String?>, Set<String?>> {
    // A null event maps to a null order id, which stays in the diff unless null is also known.
    val iapOrderIds = StatsUtils.getAllIapEvents(context).map {
        it?.orderId
    }
    // subtract returns a set, so duplicate stored ids appear only once.
    val iapDiff = iapOrderIds.subtract(knownIapOrderIds.toSet())

    val subOrderIds = StatsUtils.getAllSubEvents(context).map {
        it?.orderId
    }
    val subDiff = subOrderIds.subtract(knownSubOrderIds.toSet())

    return iapDiff to subDiff
}
