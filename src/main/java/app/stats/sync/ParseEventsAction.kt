/*
 * Turns the "events" array inside a command's "stats" object into Event objects, then deletes
 * those events locally in one call after the loop.
 */
package app.stats.sync

import android.content.Context
import app.stats.JsonBuilder
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import com.pelririx.logging.sdk.ALog
import org.json.JSONObject

internal suspend fun parseEventsAction(context: Context, statsCommand: JsonBuilder?) {
    // A null or non-JSONObject command, or a missing "stats" or "events" field, throws here.
    val json = (statsCommand as JSONObject).getJSONObject("stats")
    val eventsArray = json.getJSONArray("events")
    val allEvents = mutableListOf<Event>()
    for (i in 0 until eventsArray.length()) {
        // A non-object element, or a missing name, id, time or cgid, throws here or below, and
        // then no event is deleted.
        val eventJson = (eventsArray.get(i) as JSONObject)
        // An "adunit" key is passed as optionalParams; without it, the Event is built from the
        // other four fields only.
        val event = if (eventJson.has("adunit")) {
            Event(
                name = eventJson.getString("name"),
                eventId = eventJson.getString("id"),
                time = eventJson.getLong("time"),
                cgid = eventJson.getString("cgid"),
                optionalParams = eventJson.getString("adunit")
            )
        } else {
            Event(
                name = eventJson.getString("name"),
                eventId = eventJson.getString("id"),
                time = eventJson.getLong("time"),
                cgid = eventJson.getString("cgid")
            )
        }
        allEvents.add(event)
    }
    ALog.d { "onResponse: $allEvents" }
    StatsUtils.deleteEvents(context, allEvents)
}
