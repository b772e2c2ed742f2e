/*
 * Drives schema setup for the Room database at version 5. Room calls createAllTables on a fresh
 * database, dropAllTables when it recreates the schema, onPreMigrate and onPostMigrate around
 * migrations, onOpen after opening, and onValidateSchema to check the on-disk tables against the
 * entity definitions. The Event, SubEvent and IapEvent tables are described twice, once in the
 * CREATE statements and once in the validation maps, so changing one without the other makes
 * validation fail. The hash written into room_master_table is the same string as the first hash
 * passed to the constructor.
 */
package eventstore

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.pelririx.android.stats.storage.StatsDatabase_Impl

public class StatsDatabaseOpenDelegate(
  @JvmField
  public val `database`: StatsDatabase_Impl,
) : RoomOpenDelegate(5, "52c3345eec7052f0539c991a32e2abb5", "da2864faf51d0eb9928ff56eafc8976f") {
  public override fun createAllTables(connection: SQLiteConnection) {
    // optional_params is the only column created without NOT NULL, and the validator below marks
    // it nullable to match.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `event_id` TEXT NOT NULL, `time` INTEGER NOT NULL, `cgid` TEXT NOT NULL, `optional_params` TEXT)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `SubEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL, `renew_count` INTEGER NOT NULL)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `IapEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL)")
    // Room compares the hash stored here with the one given to the constructor. INSERT OR REPLACE
    // keeps a single row when the statement is repeated.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '52c3345eec7052f0539c991a32e2abb5')")
  }

  public override fun dropAllTables(connection: SQLiteConnection) {
    // Only the three entity tables are dropped; room_master_table stays.
    connection.execSQL("DROP TABLE IF EXISTS `Event`")
    connection.execSQL("DROP TABLE IF EXISTS `SubEvent`")
    connection.execSQL("DROP TABLE IF EXISTS `IapEvent`")
  }

  public override fun onCreate(connection: SQLiteConnection) {
  }

  public override fun onOpen(connection: SQLiteConnection) {
    // The invalidation tracker is set up on each open so table-change notifications work on this
    // connection.
    `database`.initInvalidationTracker(connection)
  }

  public override fun onPreMigrate(connection: SQLiteConnection) {
    // Full-text search sync triggers are removed before migrations run, although this schema
    // declares no FTS tables.
    dropFtsSyncTriggers(connection)
  }

  public override fun onPostMigrate(connection: SQLiteConnection) {
  }

  public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
    val _columnsEvent: MutableMap<String, TableInfo.Column> = LinkedHashMap()
    // The Column arguments are name, SQL type, NOT NULL flag, primary-key position, default value
    // and origin. Position 1 makes id the only primary-key column, and 0 marks a column as outside
    // the key.
    _columnsEvent.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEvent.put("event_name", TableInfo.Column("event_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEvent.put("event_id", TableInfo.Column("event_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEvent.put("time", TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEvent.put("cgid", TableInfo.Column("cgid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEvent.put("optional_params", TableInfo.Column("optional_params", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesEvent: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoEvent: TableInfo = TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent)
    // read loads the live table's columns, foreign keys and indices so they can be compared with
    // the expected TableInfo.
    val _existingEvent: TableInfo = read(connection, "Event")
    // Validation stops at the first mismatching table, and the message prints both the expected
    // and the found definitions.
    if (!_infoEvent.equals(_existingEvent)) {
      return ValidationResult(false,
          "Event(com.pelririx.android.stats.events.Event).\n Expected:\n$_infoEvent\n Found:\n$_existingEvent")
    }
    val _columnsSubEvent: MutableMap<String, TableInfo.Column> = LinkedHashMap()
    _columnsSubEvent.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSubEvent.put("order_id", TableInfo.Column("order_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSubEvent.put("renew_count", TableInfo.Column("renew_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysSubEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesSubEvent: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoSubEvent: TableInfo = TableInfo("SubEvent", _columnsSubEvent, _foreignKeysSubEvent,
        _indicesSubEvent)
    val _existingSubEvent: TableInfo = read(connection, "SubEvent")
    if (!_infoSubEvent.equals(_existingSubEvent)) {
      return ValidationResult(false,
          "SubEvent(com.pelririx.android.stats.events.SubEvent).\n Expected:\n$_infoSubEvent\n Found:\n$_existingSubEvent")
    }
    val _columnsIapEvent: MutableMap<String, TableInfo.Column> = LinkedHashMap()
    _columnsIapEvent.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsIapEvent.put("order_id", TableInfo.Column("order_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysIapEvent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesIapEvent: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoIapEvent: TableInfo = TableInfo("IapEvent", _columnsIapEvent, _foreignKeysIapEvent,
        _indicesIapEvent)
    val _existingIapEvent: TableInfo = read(connection, "IapEvent")
    if (!_infoIapEvent.equals(_existingIapEvent)) {
      return ValidationResult(false,
          "IapEvent(com.pelririx.android.stats.events.IapEvent).\n Expected:\n$_infoIapEvent\n Found:\n$_existingIapEvent")
    }
    // Success is reached only after all three tables have matched, checked in the order Event,
    // SubEvent, IapEvent.
    return ValidationResult(true, null)
  }
}
