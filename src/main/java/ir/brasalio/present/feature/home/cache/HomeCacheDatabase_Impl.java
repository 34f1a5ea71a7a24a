/*
 * Backs HomeCacheDatabase with an open delegate that creates, drops and checks the home_cache
 * table, an invalidation tracker that watches that table, and a lazily built Responses accessor.
 * Each time the database opens, the delegate compares the live table layout with the expected one.
 * A mismatch returns a failed ValidationResult that carries both descriptions. No type converters
 * or auto-migrations are declared, so those methods return empty collections.
 */
package ir.brasalio.present.feature.home.cache;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HomeCacheDatabase_Impl extends HomeCacheDatabase {
  // Holds the single DAO instance. It is volatile so that the unlocked first check in responses
  // sees an instance fully published by another thread.
  private volatile Responses _homeCacheDatabase;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Version 1 matches the @Database version. The first string is the same value that
    // createAllTables writes into room_master_table.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "7b61d23258ec02289a576c75aeb009f4", "177e0905250ee0289fe282206cd35fff") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The column types, NOT NULL flags and primary key order here must agree with what
        // onValidateSchema expects, or an opened database fails validation.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `home_cache` (`scope` TEXT NOT NULL, `key` TEXT NOT NULL, `json` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `key`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row in room_master_table, even if
        // this runs again.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7b61d23258ec02289a576c75aeb009f4')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only home_cache is dropped; room_master_table is left in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `home_cache`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking for home_cache on each open, so observers of the table learn
        // about later writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Clears FTS sync triggers before a migration runs, although this schema declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The fourth argument of each column is its position in the primary key: 1 for scope, 2
        // for key, and 0 for json and savedAt, which are outside the key.
        final Map<String, TableInfo.Column> _columnsHomeCache = new HashMap<String, TableInfo.Column>(4);
        _columnsHomeCache.put("scope", new TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCache.put("key", new TableInfo.Column("key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCache.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeCache.put("savedAt", new TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHomeCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHomeCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHomeCache = new TableInfo("home_cache", _columnsHomeCache, _foreignKeysHomeCache, _indicesHomeCache);
        // Reads the layout the table actually has on this connection so it can be compared with
        // the expected description built above.
        final TableInfo _existingHomeCache = TableInfo.read(connection, "home_cache");
        // The failure message prints the expected and found layouts one after the other, so a
        // differing type, nullability or key position can be spotted directly.
        if (!_infoHomeCache.equals(_existingHomeCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "home_cache(ir.brasalio.present.feature.home.cache.HomeCacheDatabase.Response).\n"
                  + " Expected:\n" + _infoHomeCache + "\n"
                  + " Found:\n" + _existingHomeCache);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only home_cache is observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "home_cache");
  }

  @Override
  public void clearAllTables() {
    // Empties home_cache, the only table in this database.
    super.performClear(false, "home_cache");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The list comes from the DAO's getRequiredConverters, which returns an empty list.
    _typeConvertersMap.put(Responses.class, HomeCacheDatabase_Responses_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public Responses responses() {
    // This is double-checked locking. The fast path returns the cached DAO without locking. The
    // null check is repeated inside the lock so that two threads racing here still create only one
    // HomeCacheDatabase_Responses_Impl.
    if (_homeCacheDatabase != null) {
      return _homeCacheDatabase;
    } else {
      synchronized(this) {
        if(_homeCacheDatabase == null) {
          _homeCacheDatabase = new HomeCacheDatabase_Responses_Impl(this);
        }
        return _homeCacheDatabase;
      }
    }
  }
}
