/*
 * Finishes deferred SDK start-up. It fetches a valid client ID and stores it as received, then
 * initialises and sends requests.
 */
package com.pelririx.android.stats

import com.pelririx.logging.sdk.ALog
import eventstore.PreferencesStore

internal class ClientIdFetcher(
    val prefs: PreferencesStore,
    val acid: String?,
    val apid: String?
) {
    suspend operator fun invoke() {
        ALog.d { "cdo installation detected and clientID is not retrieved yet" }
        val clientId: String = StatsUtils.getValidCdoClientId(PelririxStats.applicationContext)
        ALog.d { "valid cdo clientID retrieved = $clientId" }
        prefs.setClientId(clientId)
        prefs.markCdoClidReceived()
        StatsUtils.initRequests(PelririxStats.applicationContext, acid, apid)
        StatsUtils.sendStatsRequest(PelririxStats.applicationContext)
        // Set last, because the senders check for INITIALISED before sending requests.
        PelririxStats.sdkState = PelririxStats.SdkState.INITIALISED
    }
}
