/*
 * Room delete adapter for Event that removes a single row by primary key, binding the entity's id
 * to the only placeholder.
 */
package eventstore

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pelririx.android.stats.events.Event

class EventDeleteAdapter : EntityDeleteOrUpdateAdapter<Event>() {
    protected override fun createQuery() = "DELETE FROM `Event` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Event) {
        statement.bindLong(1, entity.id.toLong())
    }
}
