/*
 * Binds a SubEvent's fields into the insert statement that SubEventDao.insert runs.
 */
package eventstore

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.pelririx.android.stats.events.SubEvent

public class SubEventInsertAdapter() : EntityInsertAdapter<SubEvent>() {
  /**
   * nullif turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id; any other id
   * is inserted as given.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `SubEvent` (`id`,`order_id`,`renew_count`) VALUES (nullif(?, 0),?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SubEvent) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.orderId)
    statement.bindLong(3, entity.renewCount.toLong())
  }
}
