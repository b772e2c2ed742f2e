package app.stats.sync

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.firebase.FirebaseKey

/**
 * SubRenewed is always sent; the result is null when key is null.
 */
internal suspend fun sendFirebaseKeyEventTask(key: FirebaseKey?): Unit? {
    // This common stats
    PelririxStats.sendFirebaseEvent(FirebaseKey.SubRenewed.key)
    // This is called to track specific subscription
    return key?.let {
        PelririxStats.sendFirebaseEvent(it.key)
    }
}
