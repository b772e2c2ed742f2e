/*
 * Backs the abstract StatsDatabase by naming its three tables for change tracking and clearing. It
 * declares no type converters or auto-migrations. Each DAO is handed out as a single, lazily built
 * instance tied to this database, and opening the database is delegated to
 * StatsDatabaseOpenDelegate.
 */
package com.pelririx.android.stats.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import eventstore.EventDao
import eventstore.IapEventDao
import eventstore.StatsDatabaseOpenDelegate
import eventstore.SubEventDao
import kotlin.reflect.KClass

@Suppress(
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
public class StatsDatabase_Impl : StatsDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls still build only one DAO.
   */
  private val eventDaoLazy: Lazy<EventDao> = lazy {
    EventDao(this)
  }

  private val subEventDaoLazy: Lazy<SubEventDao> = lazy {
    SubEventDao(this)
  }

  private val iapEventDaoLazy: Lazy<IapEventDao> = lazy {
    IapEventDao(this)
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap = mutableMapOf<String, String>()
    val viewTables = mutableMapOf<String, Set<String>>()
    // These names must match the entity table names for change notifications to reach observers.
    return InvalidationTracker(this, shadowTablesMap, viewTables, "Event", "SubEvent", "IapEvent")
  }

  public override fun clearAllTables() {
    super.performClear(false, "Event", "SubEvent", "IapEvent")
  }

  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> =
      mutableMapOf<KClass<out Any>, List<KClass<out Any>>>().apply {
        // Each DAO is registered with an empty list, meaning none needs a type converter.
        put(EventDao::class, emptyList())
        put(SubEventDao::class, emptyList())
        put(IapEventDao::class, emptyList())
      }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> =
      mutableSetOf<KClass<out AutoMigrationSpec>>()

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> = mutableListOf<Migration>()

  /**
   * Repeated calls return the same instance.
   */
  public override fun eventDao(): EventDao = eventDaoLazy.value

  public override fun subEventDao(): SubEventDao = subEventDaoLazy.value

  public override fun iapEventDao(): IapEventDao = iapEventDaoLazy.value

  protected override fun createOpenDelegate(): RoomOpenDelegateMarker =
      StatsDatabaseOpenDelegate(this)

  /**
   * Lets the open delegate reach the protected tracker setup.
   */
  internal fun initInvalidationTracker(connection: SQLiteConnection) {
    internalInitInvalidationTracker(connection)
  }
}
