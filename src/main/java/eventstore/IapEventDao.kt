/*
 * Reads and writes IapEvent rows through Room's connection-level API. insert goes through an
 * IapEventInsertAdapter created once in init. The query methods prepare their own statements and
 * always close them in finally. Reads pass flags that open the connection read-only with no
 * transaction. Writes pass flags that run inside a transaction.
 */
package eventstore

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.storage.StatsDatabase_Impl

/**
 * Data access for the IapEvent table, built like SubEventDao.
 */
class IapEventDao(__db: StatsDatabase_Impl) {
    /**
     * The Room database that every performSuspending call takes its connection from.
     */
    @JvmField
    val __db: RoomDatabase

    @JvmField
    val __insertAdapterOfIapEvent: IapEventInsertAdapter

    init {
        this.__db = __db
        this.__insertAdapterOfIapEvent = IapEventInsertAdapter()
    }

    suspend fun insert(event: IapEvent) {
        performSuspending(__db, false, true) { connection ->
            __insertAdapterOfIapEvent.insert(connection, event)
        }
    }

    suspend fun getAll(): List<IapEvent> {
        val sql = "SELECT * FROM iapevent"
        return performSuspending(__db, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                // Column positions are looked up by name once before the row loop; a missing
                // column throws instead of reading the wrong field.
                val idIndex = getColumnIndexOrThrow(statement, "id")
                val orderIdIndex = getColumnIndexOrThrow(statement, "order_id")
                val result = ArrayList<IapEvent>()
                while (statement.step()) {
                    // id comes back as a 64-bit Long and is narrowed to Int to fit IapEvent.
                    result.add(IapEvent(statement.getLong(idIndex).toInt(), statement.getText(orderIdIndex)))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    suspend fun existsByOrderId(orderId: String): Boolean {
        // EXISTS always yields exactly one row holding 0 or 1.
        val sql = "SELECT EXISTS (SELECT 1 FROM iapevent WHERE order_id = ? LIMIT 1)"
        return performSuspending(__db, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                statement.bindText(1, orderId)
                // If no row is stepped, the result is false; otherwise any nonzero value means a
                // match.
                statement.step() && statement.getLong(0).toInt() != 0
            } finally {
                statement.close()
            }
        }
    }

    suspend fun deleteByOrderId(orderId: String) {
        val sql = "DELETE FROM iapevent WHERE order_id = ?"
        performSuspending<Unit>(__db, false, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                statement.bindText(1, orderId)
                // Stepping once runs the DELETE; an order id with no rows is not an error.
                statement.step()
            } finally {
                statement.close()
            }
        }
    }
}
