/*
 * Finds which of the given IAP and sub order ids are canceled. For each non-null one, it deletes
 * the stored event and sends one Firebase cancel event, with IAP ids handled before sub ids.
 */
package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.firebase.FirebaseKey

/**
 * Deletes canceled IAP and sub events and sends a Firebase event for each one deleted.
 */
internal suspend fun cleanCanceledPurchases(
    appContext: Context,
    purchaseOrderIds: List<String>,
    subOrderIds: List<String>
) {
    // The first set holds canceled IAP ids and the second holds sub ids, and their entries may be
    // null.
    val (canceledIapIds, canceledSubIds) =
        StatsUtils.extractCanceledPurchasesOrderIdSets(appContext, purchaseOrderIds, subOrderIds)
    canceledIapIds.forEach {
        // Null ids are skipped, so they neither delete anything nor send an event.
        if (it != null) {
            StatsUtils.deleteIapEvent(appContext, it)
            // One event is sent per deleted id, so two canceled IAPs produce two events.
            PelririxStats.sendFirebaseEvent(
                FirebaseKey.IapCancelled.key
            )
        }
    }
    canceledSubIds.forEach {
        if (it != null) {
            StatsUtils.deleteSubEvent(appContext, it)
            PelririxStats.sendFirebaseEvent(
                FirebaseKey.SubCancelled.key
            )
        }
    }
}
