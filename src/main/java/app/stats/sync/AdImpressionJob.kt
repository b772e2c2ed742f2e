/*
 * Builds one ad-impression stats event from an AdImpressionProvider, hands it to
 * StatsUtils.insertEvent, then runs AdImpressionReporter on the main dispatcher. The isValid
 * result picks the event key and is also passed to the reporter, so both see the same verdict.
 */
package app.stats.sync

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.AdImpressionReporter
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdImpressionJob(
    private val provider: AdImpressionProvider,
) {
    suspend fun run() {
        // Read once, so the event key and the reporter cannot disagree even if a later isValid
        // call would answer differently.
        val isValid = provider.isValid()
        val eventKey = if (isValid) {
            InternalEventKey.AD_IMPRESSION.printableName
        } else {
            InternalEventKey.AD_IMPRESSION_ERROR.printableName
        }

        val event = StatsUtils.makeEvent(
            eventKey,
            hashMapOf(
                "ad_platform" to provider.adPlatform,
                "ad_source" to provider.adSource,
                "ad_format" to provider.adFormat.name,
                "ad_unit_name" to provider.adUnitId,
                "value" to provider.value,
                "precision" to provider.precision,
                "currency" to provider.currency,
                "pelririx_source" to "stats_sdk",
                "pelririx_version" to "2.3.1.360"
            )
        )
        // The insert completes before the reporter is invoked on Main.
        StatsUtils.insertEvent(PelririxStats.applicationContext, event)
        withContext(Dispatchers.Main) { AdImpressionReporter(isValid, provider)() }
    }
}
