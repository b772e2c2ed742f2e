package app.stats.sync

import android.content.Context

/**
 * Deletes canceled IAP and sub events and sends a Firebase event for each one deleted.
 */
internal suspend fun cleanCanceledPurchases(
    appContext: Context,
    purchaseOrderIds: List<String>,
    subOrderIds: List<String>
) {
    // The first set holds canceled IAP order ids and the second holds canceled sub order ids.
    val (canceledIapIds, canceledSubIds) =
        com.pelririx.android.stats.StatsUtils.extractCanceledPurchasesOrderIdSets(appContext, purchaseOrderIds, subOrderIds)
    canceledIapIds.forEach {
        // Null order ids are skipped, so no delete runs and no cancellation event is sent for
        // them.
        if (it != null) {
            com.pelririx.android.stats.StatsUtils.deleteIapEvent(appContext, it)
            com.pelririx.android.stats.PelririxStats.sendFirebaseEvent(
                com.pelririx.android.stats.firebase.FirebaseKey.IapCancelled.key
            )
        }
    }
    canceledSubIds.forEach {
        if (it != null) {
            com.pelririx.android.stats.StatsUtils.deleteSubEvent(appContext, it)
            com.pelririx.android.stats.PelririxStats.sendFirebaseEvent(
                com.pelririx.android.stats.firebase.FirebaseKey.SubCancelled.key
            )
        }
    }
}
