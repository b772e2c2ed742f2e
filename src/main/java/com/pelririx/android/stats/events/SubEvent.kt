/*
 * Room table row pairing an order id with its renew_count; Room generates the id when a row is
 * inserted with id 0.
 */
package com.pelririx.android.stats.events

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SubEvent(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "order_id") val orderId: String,
    @ColumnInfo(name = "renew_count") val renewCount: Int
)
