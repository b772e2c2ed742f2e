/*
 * Turns a BillingProvider's purchase or subscription into a stats event, hands it to
 * StatsUtils.insertEvent, then runs StatsSendWork for the same provider on the main dispatcher.
 * The action type picks the event family and isValid picks the normal or error key.
 */
package app.stats.sync

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsSendWork
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BillingStatsJob(
    private val provider: BillingProvider,
) {
    suspend fun run() {
        // The when covers the two BillingAction cases, and isValid is called inside each branch;
        // for example, a Subscription whose isValid is false yields AD_SUBSCRIPTION_ERROR.
        val eventKey = when (provider.action) {
            is BillingAction.Purchase -> if (provider.isValid()) InternalEventKey.AD_PURCHASE else InternalEventKey.AD_PURCHASE_ERROR
            is BillingAction.Subscription -> if (provider.isValid()) InternalEventKey.AD_SUBSCRIPTION else InternalEventKey.AD_SUBSCRIPTION_ERROR
        }

        val event = StatsUtils.makeEvent(
            eventKey.printableName,
            hashMapOf(
                "product_id" to provider.productId,
                "order_id" to provider.orderId,
                "value" to provider.value,
                "currency" to provider.currency,
                "gp-country" to provider.country,
                "pelririx_source" to "billing_stats_sdk",
                "pelririx_version" to "2.3.1.360"
            )
        )
        StatsUtils.insertEvent(PelririxStats.applicationContext, event)
        withContext(Dispatchers.Main) { StatsSendWork(provider).send() }
    }
}
