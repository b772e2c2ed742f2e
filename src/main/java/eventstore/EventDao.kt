/*
 * Stores and reads Event rows through Room: each method runs its SQL via performBlocking, binds
 * arguments by 1-based index and closes the statement in a finally block. Writes run inside a
 * transaction and reads are marked read-only. Every call blocks the calling thread until the
 * database work finishes.
 */
package eventstore

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.storage.StatsDatabase_Impl

class EventDao(__db: StatsDatabase_Impl) {
    @JvmField
    val __db: RoomDatabase

    @JvmField
    val __insertAdapterOfEvent: EventInsertAdapter

    init {
        this.__db = __db
        this.__insertAdapterOfEvent = EventInsertAdapter()
        EventDeleteAdapter()
    }

    /**
     * All given events are inserted in one transaction, so an exception on any row rolls back the
     * whole batch.
     */
    fun insert(vararg events: Event) {
        performBlocking(__db, false, true) { connection ->
            __insertAdapterOfEvent.insert(connection, events)
        }
    }

    fun queryLimit(limit: Int): List<Event> {
        val sql = "SELECT * FROM event LIMIT (?)"
        return performBlocking(__db, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                // LIMIT takes the bound value, and SQLite treats a negative limit as no upper
                // bound, so a limit of -1 returns every row.
                statement.bindLong(1, limit.toLong())
                // Column positions are looked up by name once, before stepping, so the row loop
                // reads by index; a missing column throws rather than reading the wrong data.
                val idIndex = getColumnIndexOrThrow(statement, "id")
                val eventNameIndex = getColumnIndexOrThrow(statement, "event_name")
                val eventIdIndex = getColumnIndexOrThrow(statement, "event_id")
                val timeIndex = getColumnIndexOrThrow(statement, "time")
                val cgidIndex = getColumnIndexOrThrow(statement, "cgid")
                val optionalParamsIndex = getColumnIndexOrThrow(statement, "optional_params")
                val result = ArrayList<Event>()
                while (statement.step()) {
                    val id = statement.getLong(idIndex).toInt()
                    val eventName = statement.getText(eventNameIndex)
                    val eventId = statement.getText(eventIdIndex)
                    val time = statement.getLong(timeIndex)
                    val cgid = statement.getText(cgidIndex)
                    // optional_params is the only nullable column, so it is checked for NULL
                    // before its text is read.
                    val optionalParams: String?
                    if (statement.isNull(optionalParamsIndex)) {
                        optionalParams = null
                    } else {
                        optionalParams = statement.getText(optionalParamsIndex)
                    }
                    result.add(Event(id, eventName, eventId, time, cgid, optionalParams))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    fun isEmpty(): Boolean {
        // The comparison yields 1 when the table has no rows and 0 otherwise, so the result is one
        // row with one integer column.
        val sql = "SELECT (SELECT COUNT(*) FROM event) == 0"
        return performBlocking(__db, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                val result: Boolean
                if (statement.step()) {
                    result = statement.getLong(0).toInt() != 0
                } else {
                    result = false
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    fun deleteByEventIds(
        events: List<String>,
    ) {
        // The IN list is built at call time, so the SQL text depends on the list size: three ids
        // give IN (?,?,?).
        val builder = StringBuilder()
        builder.append("DELETE FROM event WHERE event_id IN (")
        // One placeholder per event id
        appendPlaceholders(builder, events.size)
        builder.append(")")
        val sql = builder.toString()
        performBlocking<Unit>(__db, false, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                var argIndex = 1
                for (eventId in events) {
                    statement.bindText(argIndex, eventId)
                    argIndex++
                }
                // A DELETE returns no rows, so one step runs it to completion.
                statement.step()
            } finally {
                statement.close()
            }
        }
    }
}
