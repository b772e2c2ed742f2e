/*
 * Requests a stats send when the SDK is INITIALISED, then logs a Firebase event built from the
 * billing provider's details. The Firebase step runs whatever the SDK state is. A Purchase action
 * maps to the InAppPurchase key and a Subscription action to InAppSubscription. The bundle carries
 * the product, order, value and currency, and repeats value and currency under av_ keys.
 */
package com.pelririx.android.stats

import android.os.Bundle
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.billing.BillingProvider
import com.pelririx.android.stats.firebase.FirebaseKey

class StatsSendWork(
    private val provider: BillingProvider
) {


    suspend fun send() {
        // trigger stats send for the SDK functionalilty.
        // irrespective of the purchase notification
        if(PelririxStats.sdkState == PelririxStats.SdkState.INITIALISED) {
            StatsUtils.sendStatsRequest(PelririxStats.applicationContext)
        }
        // run the stats for the firebase logging
        provider.let {
            (if (!it.isValid()) null else when(it.action) {
                is BillingAction.Purchase -> FirebaseKey.InAppPurchase
                is BillingAction.Subscription -> FirebaseKey.InAppSubscription
            })?.key?.let { firebaseKey ->
                with(provider) {
                    // Reached only for a valid provider; an invalid one makes the key null, so no
                    // bundle is built and no Firebase event is sent.
                    Bundle().apply {
                        putString("product_id", productId)
                        putString("order_id", orderId)
                        putDouble("value", value)
                        putString("currency", currency)
                        // custom --
                        putDouble("av_revenue", value)
                        putString("av_currency", currency)
                        putString("pelririx_source", "billing_stats_sdk")
                        putString("pelririx_version", "2.3.1.360")
                    }
                }.also {
                    PelririxStats.sendFirebaseEvent(firebaseKey, it)
                }
            }
        }
    }
}
