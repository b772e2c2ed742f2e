/*
 * Supplies the install referrer string to a callback. It uses the value saved in the
 * install_referer preference when one exists. Otherwise it builds an Install Referrer client and
 * starts its connection on an IO coroutine, and a ReferrerListener handles the result.
 */
package app.referrer

import android.content.Context

import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.StatsUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReferrerFetcher() {
    companion object {
        // Reconnect attempts made after the referrer service disconnected
        var connectCount = 0
    }
    fun fetchReferrer(context: Context, onCompleteListener: (String?) -> Unit) {
        // A blank saved value counts as absent, so the service is queried again instead of
        // returning an empty referrer.
        StatsUtils.prefs(context).prefs.getString("install_referer", null)?.let {
            if (it.isNotBlank()) {
                onCompleteListener(it)
                return
            }
        }
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        CoroutineScope(Dispatchers.IO).launch {
            referrerClient.startConnection(ReferrerListener(referrerClient, context, onCompleteListener, this@ReferrerFetcher))
        }
    }
}
