package app.stats.sync

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Saves the adv id in prefs and passes it to the callback
 * */
internal suspend fun storeAdvertiserIdTask(
    advertisingInfo: AdvertisingIdClient.Info,
    context: Context,
    callback: (String?) -> Unit
) {
    /**
     * Adv id associated with the device by Google
     * */
    val id = advertisingInfo.id
    // The id is saved to prefs before the callback runs, so the callback is invoked only after it
    // is stored.
    val prefs = StatsUtils.prefs(context)
    prefs.setAdvertisingId(id)
    callback(id)
    ALog.d { "requestAdvertiserId: saved advid is $id" }
}
