package eventstore

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.pelririx.android.stats.events.IapEvent

@Dao
interface IapEventDao {
    @Insert
    suspend fun insert(event: IapEvent)

    @Query("SELECT * FROM iapevent")
    suspend fun getAll(): List<IapEvent>

    /**
     * EXISTS yields 0 or 1, which maps to the Boolean.
     */
    @Query("SELECT EXISTS (SELECT 1 FROM iapevent WHERE order_id = :orderId LIMIT 1)")
    suspend fun existsByOrderId(orderId: String): Boolean

    /**
     * Removes every row with this order id, not just one.
     */
    @Query("DELETE FROM iapevent WHERE order_id = :orderId")
    suspend fun deleteByOrderId(orderId: String)
}
