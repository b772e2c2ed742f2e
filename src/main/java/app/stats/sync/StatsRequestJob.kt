/*
 * Builds the stats command for a list of events, encrypts and compresses its JSON text, and
 * uploads it with a StatsRequest whose response goes to StatsResponseHandler. Any Exception along
 * the way, from building the command to sending it, is logged and resets
 * StatsProtocol.statsInProgress.
 */
package app.stats.sync

import android.content.Context
import app.stats.StatsProtocol
import app.stats.StatsRequest
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog
import org.json.JSONObject

internal class StatsRequestJob(
    private val context: Context,
    private val events: ArrayList<Any>
) {
    suspend fun run() {
        try {
            val statsCommand = StatsProtocol.createStatsCommand(context, events)
            ALog.d { requestLogMessage(statsCommand) }

            val jsonText = statsCommand.toString()
            // The toString JSON text is what gets encrypted, while the command object itself is
            // kept for the handler.
            val encrypted = StatsUtils.encryptAndCompress(jsonText)
            ALog.d { encryptedLogMessage(encrypted) }

            val request = StatsRequest()
            // A debug system property switches the upload to the staging endpoint.
            request.url = if (StatsUtils.getSystemDebugProperty("debug.com.pelririx.android.stats.staging.endpoint")) {
                "https://staging-traffic.analytics.example/stats"
            } else {
                "https://stats.analytics.example/stats"
            }
            // Both headers are set before setBody and send, which take the encrypted text as the
            // body.
            request.headers["Content-Encoding"] = "gzip"
            request.headers["Pelririx-Stats-Version"] = "stats-apk-2.3.1.360".replace("-SNAPSHOT", "")
            // The handler gets the unencrypted statsCommand, not the body that was sent.
            request
                .setBody(encrypted)
                .send(StatsResponseHandler(context, statsCommand))
        } catch (ex: Exception) {
            // Clears statsInProgress so a failure here does not leave it set.
            StatsProtocol.statsInProgress = false
            ALog.e { errorLogMessage(ex) }
        }
    }

    companion object {
        internal fun requestLogMessage(jsonObj: JSONObject): String = "stat request: $jsonObj"
        internal fun encryptedLogMessage(encrypted: String): String = "stat request: encrypted and compressed = $encrypted"
        /**
         * Falls back to a fixed label when the exception message is null.
         */
        internal fun errorLogMessage(ex: Exception): String = ex.message ?: "generateStatsRequest: exception"
    }
}
