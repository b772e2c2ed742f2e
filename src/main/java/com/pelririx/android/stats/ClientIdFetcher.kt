package com.pelririx.android.stats

import com.pelririx.logging.sdk.ALog
import eventstore.PreferencesStore

internal class ClientIdFetcher(
    val callback: PreferencesStore,
    val appKey: String?,
    val appSecret: String?
) {
    /**
     * Order matters: the client id is saved before requests are set up.
     */
    suspend operator fun invoke() {
        ALog.d { "cdo installation detected and clientID is not retrieved yet" }
        val clientId: String = StatsUtils.getValidCdoClientId(PelririxStats.applicationContext)
        ALog.d { "valid cdo clientID retrieved = $clientId" }
        callback.setClientId(clientId)
        callback.markCdoClidReceived()
        StatsUtils.initRequests(PelririxStats.applicationContext, appKey, appSecret)
        StatsUtils.sendStatsRequest(PelririxStats.applicationContext)
        // Set last, so the senders' INITIALISED checks pass only after requests are set up and the
        // first stats request is sent.
        PelririxStats.sdkState = PelririxStats.SdkState.INITIALISED
    }
}
