/*
 * Builds a request to the stats endpoint and sends it in the background. Callers fill in query
 * parameters, headers and a UTF-8 body, then call send. send records the start time in
 * StatsProtocol.lastSyncTime, keeps the callback and posts a SendTask to the dispatcher's handler
 * thread. deliverResult logs the time since that stamp and passes either the IOException or the
 * response to the callback.
 */
package app.stats

import android.os.Handler
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class StatsRequest {
    val queryParams = HashMap<String, String>()
    val headers = HashMap<String, String>()
    // A system debug property switches the requests to the staging endpoint
    var url: String = if(StatsUtils.getSystemDebugProperty("debug.com.pelririx.android.stats.staging.endpoint")) "https://staging-traffic.example/stats" else "https://stats.example/stats"
    var callback: ResponseCallback? = null
    var body: ByteArray? = null
    val dispatcher = ThreadHolder()

    /**
     * A null argument clears the body and leaves headers unchanged. Returns this so calls can be
     * chained.
     */
    fun setBody(string: String?): StatsRequest {
        if (string == null) {
            this.body = null
        } else {
            headers["Content-Type"] = "text/plain"
            try {
                this.body = string.toByteArray(charset("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                ALog.e { e.message ?: "body: UnsupportedEncodingException" }
            }

        }
        return this
    }

    fun send(callback: ResponseCallback) {
        StatsProtocol.lastSyncTime = System.currentTimeMillis()
        this.callback = callback
        val task = SendTask(this)
        // With no handler thread, send returns without posting the task.
        val thread = dispatcher.handlerThread ?: return
        Handler(thread.looper).post(task)
    }

    fun deliverResult(response: HttpResponse?, e: IOException?) {
        ALog.d { "TIME TAKEN FOR API CALL(MILLIS) : ${System.currentTimeMillis() - StatsProtocol.lastSyncTime}" }
        try {
            callback?.let {
                if (e != null) {
                    it.onFailure(e)
                } else {
                    it.onResponse(response)
                }
                // Returning here skips the final error log. It is reached only when a callback
                // exists and does not throw.
                return
            }
        } catch (exception: Exception) {
            ALog.e { exception.message ?: "sendResponse: exception" }
        }
        ALog.e { e?.message ?: "sendResponse: exception" }
    }

    fun getQueryString(): String {
        if (queryParams.isEmpty()) return ""

        // For example, {"a":"x y"} gives "?a=x+y". Pair order follows HashMap iteration.
        val b = StringBuilder("?")
        for ((key, value) in queryParams) {
            try {
                // A length above 1 means a pair already follows the "?".
                if (b.length > 1) b.append("&")
                b.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"))
            } catch (e: Exception) {
                ALog.e { e.message ?: "getQueryString: exception" }
            }
        }
        return b.toString()
    }
}
