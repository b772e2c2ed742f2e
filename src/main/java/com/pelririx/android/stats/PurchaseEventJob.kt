/*
 * Builds a purchase-update event that carries the billing SDK version, the stored billing country
 * and the given purchase JSON, and stores it. When the SDK is INITIALISED, it then calls
 * sendStatsRequestOnStart on the main dispatcher.
 */
package com.pelririx.android.stats

import app.stats.JsonBuilder
import app.stats.sync.sendStatsRequestOnStart
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PurchaseEventJob(
    private val purchase: JsonBuilder
) {
        suspend fun run() {
            // The country becomes an empty string both when the preference is missing and when
            // getString returns null.
            val event = StatsUtils.makeEvent(InternalEventKey.PURCHASE_UPDATE.printableName, mapOf(
                "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                "gp-country" to (StatsUtils.prefs(PelririxStats.applicationContext).prefs.getString(
                "user_billing_country_code",
                ""
            ) ?: ""),
                "purchase-update" to purchase))
            StatsUtils.insertEvent(PelririxStats.applicationContext, event)

            // trigger stats send for the SDK functionalilty.
            if(PelririxStats.sdkState == PelririxStats.SdkState.INITIALISED) {
                withContext(Dispatchers.Main) {
                    sendStatsRequestOnStart()
                }
            }
        }
}
