package app.stats.sync

import android.content.Context
import android.os.Bundle
import app.stats.ByteStrings
import app.stats.HttpResponse
import app.stats.JsonBuilder
import app.stats.ResponseCallback
import app.stats.StatsProtocol
import com.pelririx.android.stats.PelririxStats
import com.pelririx.logging.sdk.ALog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the stats server's response to a stats request.
 */
internal class StatsResponseHandler(
    private val context: Context,
    private val statsCommand: JsonBuilder
) : ResponseCallback {

    override fun onResponse(response: HttpResponse?) {
        if (response != null) {
            val rawResponse = ByteStrings.decodeUtf8(response.data)
            // A body that is not JSON, such as an error page, is read as an empty object, so the
            // status is still checked.
            val res: JSONObject =
                if (rawResponse.isEmpty()) JSONObject() else try { JSONObject(rawResponse) } catch (e: JSONException) { JSONObject() }
            ALog.d { describeResponse(res) }
            // Only 2xx statuses count as success.
            when (response.status) {
                in 200..299 -> {
                    if (StatsProtocol.parseStatsResponse(context, res)) {
                        // The scope is not kept, so nothing cancels this work once launched.
                        CoroutineScope(Dispatchers.IO).launch {
                            parseEventsAction(context, statsCommand)
                        }
                    } else {
                        ALog.d { unsuccessfulResponseMessage() }
                    }
                }
                else -> {
                    val params = Bundle()
                    params.putInt("code", response.status)
                    params.putString("message", response.message)
                    PelririxStats.sendFirebaseEvent("event_http_failure", params)
                }
            }
        }
        // This is cleared for every response, including null and non-2xx ones, so a later stats
        // request is not blocked.
        StatsProtocol.statsInProgress = false
    }

    override fun onFailure(e: Exception?) {
        if (e != null) {
            ALog.e { failureMessage(e) }
        }
        // This is cleared even when the exception is null, so a failed request never leaves the
        // flag set.
        StatsProtocol.statsInProgress = false
    }

    companion object {
        private fun describeResponse(res: JSONObject): String = "stat response : res=$res"
        private fun unsuccessfulResponseMessage(): String = "Server JSON response not successful"
        private fun failureMessage(e: Exception): String = e.message ?: "generateStatsRequest onFailure: exception"
    }
}
