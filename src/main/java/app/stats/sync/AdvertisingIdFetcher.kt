/*
 * Fetches the advertising ID info in the caller's context and passes it, with the callback, to
 * storeAdvertiserIdTask on the main dispatcher; on any Exception it logs and calls the callback
 * with null.
 */
package app.stats.sync

import android.content.Context
import com.pelririx.logging.sdk.ALog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdvertisingIdFetcher(
    private val context: Context,
    private val callback: (String?) -> Unit
) {
    suspend fun run() {
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            withContext(Dispatchers.Main) { storeAdvertiserIdTask(info, context, callback) }
        } catch (e: Exception) {
            ALog.e { advertiserIdErrorMessage(e) }
            // Runs in the caller's coroutine context, not on Main.
            callback.invoke(null)
        }
    }

    companion object {
        internal fun advertiserIdErrorMessage(e: Exception): String = e.message ?: "getAdvertiserId: exception"
    }
}
