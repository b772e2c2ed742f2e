/*
 * Builds the request bodies the stats client sends and applies the server's replies to stored
 * settings. createStatsCommand yields a top-level "stats" object with device, app and id fields
 * plus the events array, while createConfigCommand wraps its fields one level deeper under
 * "command" then "config". Both read their values from StatsUtils and its prefs on every call. The
 * two parse methods check the reply's shape and ret code, record failures in settings and as a
 * Firebase event, and on success copy the returned fields into settings.
 */
package app.stats

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.logging.sdk.ALog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the stats/config wire payloads and parses the responses.
 */
internal object StatsProtocol {

    var statsInProgress = false
    var configInProgress = false
    var lastSyncTime = 0L

    // --- Stats payload -----------------------------------------------------

    private fun putStatsSection(context: Context, events: List<Any>, json: JsonBuilder) {
        // buildNested fills a fresh JsonBuilder and stores it under "stats" on the caller's
        // object, so these fields sit one level below the top.
        json.buildNested({
            put("os-version", Build.VERSION.SDK_INT.toString())
            put("am", StatsUtils.androidModelManufacturer)
            put("av", StatsUtils.androidVersion)
            put("acid", StatsUtils.prefs(context).getAcid())
            put("apid", StatsUtils.prefs(context).getApid())
            put("clid", StatsUtils.prefs(context).getOrCreateClientId())
            put("bnid", "stats-apk-2.3.1.360".replace("-SNAPSHOT", ""))
            put("package", StatsUtils.getApplicationId(context))
            put("mcc", StatsUtils.getMcc(context))
            put("mnc", StatsUtils.getMnc(context))
            put("app-version", StatsUtils.getVersionName(context))
            put("app-version-code", StatsUtils.getVersionCode(context))
            put("cdo-version", StatsUtils.getCdoVersion(context))
            put("cgid", StatsUtils.prefs(context).getCgid())
            // Each event is put into a new JSONArray as it is; an empty list gives an empty array.
            put("events", JSONArray().also { array -> events.forEach { array.put(it) } })
        }, "stats")
    }

    fun createStatsCommand(context: Context, events: ArrayList<Any>): JsonBuilder {
        return JsonBuilder { putStatsSection(context, events, this) }
    }

    // --- Config payload ----------------------------------------------------

    private fun putConfigSection(
        context: Context,
        acid: String?,
        apid: String?,
        referral: String?,
        advid: String?,
        json: JsonBuilder
    ) {
        json.buildNested({
            put("cgid", StatsUtils.prefs(context).getCgid())
            put("am", StatsUtils.androidModelManufacturer)
            put("av", StatsUtils.androidVersion)
            // A null argument falls back to the stored value; the same holds for apid, referral
            // and advid below.
            put("acid", acid ?: StatsUtils.prefs(context).getAcid())
            put("apid", apid ?: StatsUtils.prefs(context).getApid())
            put("clid", StatsUtils.prefs(context).getOrCreateClientId())
            put("bnid", "stats-apk-2.3.1.360".replace("-SNAPSHOT", ""))
            put("package", StatsUtils.getApplicationId(context))
            // With org.json, putting a null value removes the key, so when neither the argument
            // nor the stored value exists, "referral" is left out of the payload; "advid" behaves
            // the same.
            put("referral", referral ?: StatsUtils.prefs(context).prefs.getString("install_referer", null))
            put("mcc", StatsUtils.getMcc(context))
            put("mnc", StatsUtils.getMnc(context))
            put("app-version", StatsUtils.getVersionName(context))
            put("app-version-code", StatsUtils.getVersionCode(context))
            put("advid", advid ?: StatsUtils.prefs(context).prefs.getString("advertising_id", null))
            put("first-install-time", StatsUtils.firstInstallTime(context))
            put("last-update-time", StatsUtils.lastUpdateTime(context))
        }, "config")
    }

    private fun putConfigCommand(
        context: Context,
        acid: String?,
        apid: String?,
        referral: String?,
        advid: String?,
        json: JsonBuilder
    ) {
        // This extra "command" level matches the command.config path that parseConfigResponse
        // reads from the reply.
        json.put("command", JsonBuilder { putConfigSection(context, acid, apid, referral, advid, this) })
    }

    fun createConfigCommand(
        context: Context,
        referral: String?,
        advid: String?,
        acid: String?,
        apid: String?
    ): JsonBuilder {
        // Parameters arrive as referral, advid, acid, apid, but the helpers take acid, apid,
        // referral, advid, so any change here must keep that mapping.
        return JsonBuilder { putConfigCommand(context, acid, apid, referral, advid, this) }
    }

    // --- Parsing -----------------------------------------------------------

    /** Applies a config response. */
    fun parseConfigResponse(context: Context, response: JSONObject) {
        // Each level is checked with has before it is read, so a reply missing command, config or
        // ret is rejected here and reported with type config.
        val commandOk = response.has("command") &&
            response.getJSONObject("command").has("config") &&
            response.getJSONObject("command").getJSONObject("config").has("ret")

        if (!commandOk) {
            ALog.e { "parseConfigResponse: not a valid config response" }
            val errorParams = Bundle()
            errorParams.putString("message", "not a valid config response")
            errorParams.putString("type", "config")
            PelririxStats.sendFirebaseEvent("event_failed_parsing", errorParams)
            return
        }

        val config = response.getJSONObject("command").getJSONObject("config")
        val retCode = config.getInt("ret")

        // Any nonzero ret, for example 3, is stored as last_ret_value_config and reported with
        // code 3, and config-params are then ignored.
        if (retCode != 0) {
            ALog.e { "parseConfigResponse: config response failed with code $retCode" }
            StatsUtils.prefs(context).putSetting("last_ret_value_config", retCode)
            val errorParams = Bundle()
            errorParams.putInt("code", retCode)
            errorParams.putString("type", "config")
            PelririxStats.sendFirebaseEvent("event_failed_parsing", errorParams)
            return
        }

        // A successful reply without config-params changes no setting, so last_ret_value_config
        // keeps its earlier value.
        if (!config.has("config-params")) {
            ALog.d { "parseConfigResponse: no config params" }
            return
        }

        val configParams = config.getJSONObject("config-params")
        // Nested objects and arrays become maps and lists, so putSetting may receive collections
        // as well as plain values.
        val flat = JsonConverter.toMap(configParams)
        for ((key, value) in flat) {
            ALog.d { "parseConfigResponse: config param: $key=$value" }
            // cgid goes to its own setter as a string, and a ret key inside config-params
            // overwrites last_ret_value_config; every other key is stored under its own name.
            if (key == "cgid") {
                StatsUtils.prefs(context).setCgid(value.toString())
                continue
            }
            if (key == "ret") {
                StatsUtils.prefs(context).putSetting("last_ret_value_config", value)
                continue
            }
            StatsUtils.prefs(context).putSetting(key, value)
        }
    }

    fun parseStatsResponse(context: Context, response: JSONObject): Boolean {
        // Unlike a config reply, a stats reply carries ret at its top level.
        if (!response.has("ret")) {
            ALog.e { "parseStatsResponse: stat response parsing failed with no response code" }
            val errorParams = Bundle()
            errorParams.putString("message", "stat response parsing failed with no response code")
            errorParams.putString("type", "stats")
            PelririxStats.sendFirebaseEvent("event_failed_parsing", errorParams)
            return false
        }

        val retCode = response.getInt("ret")
        // Every top-level field is saved, with ret renamed; for example {"ret":0,"x":5} stores
        // last_ret_value_stats=0 and x=5.
        if (retCode == 0) {
            val flat = JsonConverter.toMap(response)
            for ((key, value) in flat) {
                ALog.d { "parseStatsResponse: stat param: $key=$value" }
                if (key == "ret") {
                    StatsUtils.prefs(context).putSetting("last_ret_value_stats", value)
                    continue
                }
                StatsUtils.prefs(context).putSetting(key, value)
            }
            return true
        }

        ALog.e { "parseStatsResponse: stat response failed with code $retCode" }
        // On failure, only the code is recorded and the reply's other fields never reach settings.
        StatsUtils.prefs(context).putSetting("last_ret_value_stats", retCode)
        val errorParams = Bundle()
        errorParams.putInt("code", retCode)
        errorParams.putString("type", "stats")
        PelririxStats.sendFirebaseEvent("event_failed_parsing", errorParams)
        return false
    }
}
