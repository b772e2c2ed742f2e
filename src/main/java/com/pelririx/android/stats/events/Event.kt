/*
 * A Room entity for one recorded stat event whose id is generated on insert. asJson copies the
 * columns into a JSONObject, using the id as the sequence and writing the timestamp both as a
 * string and as a UTC time of day. optionalParams is nested as an object only when it is not
 * blank.
 */
package com.pelririx.android.stats.events

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.stats.JsonBuilder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

@Entity
data class Event(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "event_name") val name: String,
    @ColumnInfo(name = "event_id") val eventId: String,
    @ColumnInfo(name = "time") val time: Long,
    @ColumnInfo(name = "cgid") val cgid: String,
    @ColumnInfo(name = "optional_params") var optionalParams: String? = null
) {

    /**
     * Lets callers leave out the id; Room treats 0 as unset and assigns the next id on insert.
     */
    constructor(
        name: String,
        eventId: String,
        time: Long,
        cgid: String,
        optionalParams: String? = null
    ) : this(0, name, eventId, time, cgid, optionalParams)

    private fun getPrettyTime(time: Long): String {
        val date = Date(time)
        // Keeps only the time of day in UTC. For example, 3723004 ms gives 01:02:03.004, and the
        // date part is dropped.
        val format: DateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    fun asJson(): JSONObject {
        return if (optionalParams.isNullOrBlank()) {
            JsonBuilder {
                put("name", name)
                put("id", eventId)
                put("sequence", id)
                put("time", time.toString())
                put("time-pretty", getPrettyTime(time))
                put("cgid", cgid)
            }
        } else {
            JsonBuilder {
                put("name", name)
                put("id", eventId)
                put("sequence", id)
                put("time", time.toString())
                put("time-pretty", getPrettyTime(time))
                put("cgid", cgid)
                // optionalParams must hold the text of a JSON object here; any other text makes
                // the JSONObject constructor throw JSONException.
                put("optional-params", optionalParams?.let { JSONObject(it) })
            }
        }
    }
}
