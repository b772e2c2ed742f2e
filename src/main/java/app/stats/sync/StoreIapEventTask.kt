/*
 * Records an IAP event in the database, keyed by the given name used as its order id.
 */
package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.IapEvent

/**
 * Inserts a [IapEvent] in db with the order
 * */
internal suspend fun storeIapEventTask(context: Context, eventName: String) {
    val dao = StatsUtils.getDb(context).iapEventDao()
    // A name already stored returns early, so this call inserts no duplicate row.
    if (dao.existsByOrderId(eventName)) return

    val iapEvent = IapEvent(orderId = eventName)
    dao.insert(iapEvent)
}
