/*
 * Implements the Responses queries. Each method prepares SQL on a connection handed out by
 * DBUtil.performBlocking, binds its arguments by 1-based position and closes the statement in a
 * finally block. read runs as a read-only call without a transaction, while every other method
 * runs as a write inside a transaction. write calls back into the abstract class's put-then-trim
 * body inside one outer transaction, so both steps commit or fail together.
 */
package ir.brasalio.present.feature.home.cache;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import ir.brasalio.present.feature.home.cache.HomeCacheDatabase.Response;
import ir.brasalio.present.feature.home.cache.HomeCacheDatabase.Responses;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HomeCacheDatabase_Responses_Impl extends Responses {
  // Every method borrows its connection from this database through performBlocking.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<Response> __insertAdapterOfResponse;

  public HomeCacheDatabase_Responses_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter is built once per DAO and reused for every put.
    this.__insertAdapterOfResponse = new EntityInsertAdapter<Response>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE carries out the REPLACE conflict strategy: an existing row with the same
        // scope and key is removed and the new one is inserted.
        return "INSERT OR REPLACE INTO `home_cache` (`scope`,`key`,`json`,`savedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final Response entity) {
        // A null field binds SQL NULL, and the table's NOT NULL columns then make the insert fail,
        // so every @NonNull field of Response must actually hold a value.
        if (entity.scope == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.scope);
        }
        if (entity.key == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.key);
        }
        if (entity.json == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.json);
        }
        // savedAt is a primitive long, so it needs no null branch.
        statement.bindLong(4, entity.savedAt);
      }
    };
  }

  @Override
  void put(final Response entry) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfResponse.insert(_connection, entry);
      return null;
    });
  }

  @Override
  public void write(final Response entry, final long validAfter) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Calls the inherited write. Its put and trim each enter performBlocking themselves, but
      // they run nested within this transaction instead of committing separately.
      HomeCacheDatabase_Responses_Impl.super.write(entry, validAfter);
      return Unit.INSTANCE;
    });
  }

  @Override
  public String read(final String scope, final String key, final long validAfter) {
    // The arguments true and false make this a read-only call with no transaction, unlike the
    // write methods, which pass false and true.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT json FROM home_cache WHERE scope = ? AND `key` = ? AND savedAt >= ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _argIndex = 2;
        if (key == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, key);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, validAfter);
        final String _result;
        // Only the first row is read, and because scope and key form the primary key, at most one
        // row can match. For example, a row saved at 1000 and read with validAfter 1500 fails the
        // savedAt filter, so step returns false and the method returns null.
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  void trim(final long validAfter) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The subquery ranks every row in the table, whatever its scope, by savedAt and then rowid,
      // newest first. A row is deleted if it falls outside the first 64 or if it is older than the
      // cutoff. Rows with equal savedAt keep the larger rowid first.
      final String _sql = "DELETE FROM home_cache WHERE savedAt < ? OR rowid NOT IN (SELECT rowid FROM home_cache ORDER BY savedAt DESC, rowid DESC LIMIT 64)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        _stmt.bindLong(_argIndex, validAfter);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void invalidateNotes(final String scope) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Matches only keys that begin with api/v1/notes/ within the given scope; other keys in that
      // scope and all other scopes are kept.
      final String _sql = "DELETE FROM home_cache WHERE scope = ? AND `key` LIKE 'api/v1/notes/%'";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        // A null scope binds NULL, and in SQL the comparison scope = NULL matches no row, so
        // nothing is deleted.
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void clear(final String scope) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Removes every key saved under the scope, whether or not it has expired.
      final String _sql = "DELETE FROM home_cache WHERE scope = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, scope);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because every stored column is a String or a long, so no type
    // converters are needed.
    return Collections.emptyList();
  }
}
