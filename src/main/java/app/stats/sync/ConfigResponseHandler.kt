package app.stats.sync

import android.content.Context
import android.util.Base64
import app.stats.HttpResponse
import app.stats.ResponseCallback
import app.stats.StatsProtocol
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog
import org.json.JSONException
import org.json.JSONObject

class ConfigResponseHandler(private val context: Context) : ResponseCallback {

    override fun onResponse(response: HttpResponse?) {
        if (response != null) {
            ALog.d { buildDebugMessage(response) }

            val isResponseOk = response.status in 200..299
            if (isResponseOk) {
                // Steps run in this order: Base64 decode, AES decrypt, GZip decompress, then UTF-8
                // text. A body that is not Base64 decodes to null.
                val decodedNotDecompressedNotDecryptedResponse = try {
                    Base64.decode(response.data, Base64.DEFAULT)
                } catch (e: IllegalArgumentException) {
                    null
                }
                val decodedDecompressedDecryptedResponse = decodedNotDecompressedNotDecryptedResponse?.let { StatsUtils.decryptAES(it) }?.let { decryptedCompressedResponse ->
                    StatsUtils.decompressWithGZip(decryptedCompressedResponse)
                }?.toString(charset = Charsets.UTF_8)

                // A null result from decoding, decryption or decompression is reported as a bad
                // response instead of being parsed.
                when {
                    decodedDecompressedDecryptedResponse != null -> {
                        ALog.d { "on config response: decompressed and decrypted config response = $decodedDecompressedDecryptedResponse" }
                        // Text that is not valid JSON is parsed as an empty object, which
                        // parseConfigResponse reports as not a valid config response.
                        StatsProtocol.parseConfigResponse(context, try {
                            JSONObject(decodedDecompressedDecryptedResponse)
                        } catch (e: JSONException) {
                            JSONObject()
                        })
                    }
                    else -> StatsUtils.sendConfigBadResponseFirebaseEvents(response)
                }
            } else {
                StatsUtils.sendConfigBadResponseFirebaseEvents(response)
            }
        }

        // Cleared for every outcome, including null and bad responses.
        StatsProtocol.configInProgress = false

        // Set and reported at most once per stored prefs, even when the first response was null or
        // bad.
        val isFirstConfigReceived = StatsUtils.localPrefs.prefs.getBoolean("first_config_received", false)
        if (!isFirstConfigReceived) {
            val editor = StatsUtils.localPrefs.prefs.edit()
            editor.putBoolean("first_config_received", true)
            // commit writes synchronously, so the flag is stored before the event is sent.
            editor.commit()
            PelririxStats.sendFirebaseEvent("first_config_received")
        }
    }

    override fun onFailure(exception: Exception?) {
        if (exception != null) {
            ALog.e("PelririxStats", "Failed with ${exception.message}")
            StatsUtils.sendConfigOnFaileFirebaseEvents(exception)
            ALog.e { exception.message ?: "generateConfigRequest onFailure: exception" }
        }
        // Cleared even when the exception is null.
        StatsProtocol.configInProgress = false
    }

    private fun buildDebugMessage(it: HttpResponse): String {
        return "on config response: is response ok = ${it.status in 200..299}"
    }
}
