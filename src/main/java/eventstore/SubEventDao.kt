/*
 * Gives suspend-based access to SubEvent rows by order id, running each query through
 * performSuspending, so callers must be in a coroutine. Reads are marked read-only and writes run
 * in a transaction. Each statement is closed in a finally block even if binding or stepping
 * throws. order_id has no unique constraint, so the update and delete affect every matching row,
 * while findByOrderId returns only one.
 */
package eventstore

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import com.pelririx.android.stats.events.SubEvent
import com.pelririx.android.stats.storage.StatsDatabase_Impl

class SubEventDao(__db: StatsDatabase_Impl) {
    @JvmField
    val __db: RoomDatabase

    @JvmField
    val __insertAdapterOfSubEvent: SubEventInsertAdapter

    init {
        this.__db = __db
        this.__insertAdapterOfSubEvent = SubEventInsertAdapter()
    }

    /**
     * The adapter uses INSERT OR ABORT, so a duplicate id throws and the transaction is rolled
     * back.
     */
    suspend fun insert(value: SubEvent) {
        performSuspending(__db, false, true) { connection ->
            __insertAdapterOfSubEvent.insert(connection, value)
        }
    }

    suspend fun findByOrderId(orderId: String): SubEvent? {
        // If several rows share the order id, LIMIT 1 returns one of them, and without ORDER BY
        // SQLite does not fix which one.
        val sql = "SELECT * FROM subevent WHERE order_id = ? LIMIT 1"
        return performSuspending(__db, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                statement.bindText(1, orderId)
                val idIndex = getColumnIndexOrThrow(statement, "id")
                val orderIdIndex = getColumnIndexOrThrow(statement, "order_id")
                val renewCountIndex = getColumnIndexOrThrow(statement, "renew_count")
                // When there is no matching row, the result is null rather than an exception.
                val result: SubEvent?
                if (statement.step()) {
                    val id = statement.getLong(idIndex).toInt()
                    val foundOrderId = statement.getText(orderIdIndex)
                    val renewCount = statement.getLong(renewCountIndex).toInt()
                    result = SubEvent(id, foundOrderId, renewCount)
                } else {
                    result = null
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    suspend fun getAll(): List<SubEvent> {
        val sql = "SELECT * FROM subevent"
        return performSuspending(__db, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                val idIndex = getColumnIndexOrThrow(statement, "id")
                val orderIdIndex = getColumnIndexOrThrow(statement, "order_id")
                val renewCountIndex = getColumnIndexOrThrow(statement, "renew_count")
                // An empty table yields an empty list, not null.
                val result = ArrayList<SubEvent>()
                while (statement.step()) {
                    val id = statement.getLong(idIndex).toInt()
                    val orderId = statement.getText(orderIdIndex)
                    val renewCount = statement.getLong(renewCountIndex).toInt()
                    result.add(SubEvent(id, orderId, renewCount))
                }
                result
            } finally {
                statement.close()
            }
        }
    }

    suspend fun existsByOrderId(orderId: String): Boolean {
        // EXISTS always yields one row holding 0 or 1, so no columns of the matched row are read.
        val sql = "SELECT EXISTS (SELECT 1 FROM subevent WHERE order_id = ? LIMIT 1)"
        return performSuspending(__db, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                statement.bindText(1, orderId)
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

    suspend fun deleteByOrderId(orderId: String) {
        // Removes every row with this order id; an unknown id deletes nothing and does not throw.
        val sql = "DELETE FROM subevent WHERE order_id = ?"
        performSuspending<Unit>(__db, false, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                statement.bindText(1, orderId)
                statement.step()
            } finally {
                statement.close()
            }
        }
    }

    suspend fun updateRenewCount(orderId: String, renewCount: Int) {
        // Sets the same renew_count on all rows that share the order id. If none match, nothing
        // changes and no row is inserted.
        val sql = "UPDATE subevent SET renew_count = ? WHERE order_id = ?"
        performSuspending<Unit>(__db, false, true) { connection ->
            val statement = connection.prepare(sql)
            try {
                // The binding order follows the placeholders: the new count first, then the order
                // id in the WHERE clause.
                statement.bindLong(1, renewCount.toLong())
                statement.bindText(2, orderId)
                statement.step()
            } finally {
                statement.close()
            }
        }
    }
}
