/*
 * Declares the Room database over the Event, SubEvent and IapEvent tables at schema version 5,
 * with one abstract accessor per DAO.
 */
package com.pelririx.android.stats.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.IapEvent
import com.pelririx.android.stats.events.SubEvent
import eventstore.EventDao
import eventstore.IapEventDao
import eventstore.SubEventDao

@Database(
    entities = [Event::class, SubEvent::class, IapEvent::class],
    version = 5
)
abstract class StatsDatabase: RoomDatabase() {
    abstract fun eventDao(): EventDao
    abstract fun subEventDao(): SubEventDao
    abstract fun iapEventDao(): IapEventDao
}
