/*
 * Reports an ad impression. Invoking it first sends pending stats when the SDK is initialised,
 * whether or not the impression is valid. For a valid impression, it then sends the provider's ad
 * details as Firebase events.
 */
package com.pelririx.android.stats

import android.os.Bundle
import com.pelririx.android.stats.ads.AdImpressionProvider

class AdImpressionReporter(
    val isValid: Boolean,
    val provider: AdImpressionProvider
) {
    /**
     * Sends a stats request when initialised, then reports a valid impression to Firebase.
     */
    suspend operator fun invoke() {
        if (PelririxStats.sdkState == PelririxStats.SdkState.INITIALISED) {
            StatsUtils.sendStatsRequest(PelririxStats.applicationContext)
        }
        if (isValid) {
            // Each relevant event key gets its own Firebase event with an identical bundle, so N
            // keys produce N events.
            StatsUtils.getRelevantAdImpressionEvents().forEach { firebaseEvent ->
                PelririxStats.sendFirebaseEvent(firebaseEvent.key, Bundle().apply {
                    putString("ad_platform", provider.adPlatform)
                    putString("ad_source", provider.adSource)
                    putString("ad_format", provider.adFormat.name)
                    putString("ad_unit_name", provider.adUnitId)
                    putDouble("value", provider.value)
                    putString("precision", provider.precision)

                    // The same amount and currency are also written under the second pair of key
                    // names, so each value appears twice in the bundle.
                    putDouble("av_revenue", provider.value)
                    putString("av_currency", provider.currency)
                    putString("currency", provider.currency)
                    putString("pelririx_source", "stats_sdk")
                    putString("pelririx_version", "2.3.1.360")
                })
            }
        }
    }
}
