/*
 * Room insert adapter that writes every Event column, one placeholder per column in the listed
 * order.
 */
package eventstore

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.pelririx.android.stats.events.Event

class EventInsertAdapter : EntityInsertAdapter<Event>() {
    /**
     * nullif turns an id of 0 into NULL so SQLite assigns a new key, and OR ABORT makes a
     * constraint conflict fail the insert.
     */
    protected override fun createQuery() = "INSERT OR ABORT INTO `Event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Event) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.eventId)
        statement.bindLong(4, entity.time)
        statement.bindText(5, entity.cgid)
        val _tmpOptionalParams = entity.optionalParams
        // A missing optionalParams is stored as SQL NULL rather than as text.
        if (_tmpOptionalParams == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpOptionalParams)
        }
    }
}
