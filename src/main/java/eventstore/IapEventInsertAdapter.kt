/*
 * Room insert adapter for IapEvent. An id of 0 becomes NULL through nullif so SQLite assigns the
 * key, order_id is bound as text, and constraint conflicts abort the insert.
 */
package eventstore

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.pelririx.android.stats.events.IapEvent

class IapEventInsertAdapter : EntityInsertAdapter<IapEvent>() {
    protected override fun createQuery() = "INSERT OR ABORT INTO `IapEvent` (`id`,`order_id`) VALUES (nullif(?, 0),?)"

    protected override fun bind(statement: SQLiteStatement, entity: IapEvent) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.orderId)
    }
}
