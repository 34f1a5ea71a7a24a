/*
 * Caches response JSON in one SQLite table keyed by scope and key, with each row stamped with the
 * time it was saved. Callers store through write, which upserts the row and then trims the table
 * in the same transaction. read returns the JSON only while the row's savedAt is at least the
 * caller's validAfter cutoff. clear and invalidateNotes remove rows for a single scope.
 */
package ir.brasalio.present.feature.home.cache;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.Transaction;

@Database(entities = {
    HomeCacheDatabase.Response.class
}, version = 1)
public abstract class HomeCacheDatabase extends RoomDatabase {

    public abstract Responses responses();

    // The composite primary key allows one row per scope and key pair, so a second write for the
    // same pair replaces the first instead of adding a row.
    @Entity(tableName = "home_cache", primaryKeys = {"scope", "key"})
    public static class Response {
        @NonNull
        public final String scope;
        @NonNull
        public final String key;
        @NonNull
        public final String json;
        // read and trim compare this value against validAfter, so it must use the same clock and
        // unit that callers pass as the cutoff.
        public final long savedAt;

        public Response(String scope, String key, String json, long savedAt) {
            this.scope = scope;
            this.key = key;
            this.json = json;
            this.savedAt = savedAt;
        }
    }

    @Dao
    public static abstract class Responses {

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        abstract void put(Response entry);

        /**
         * put runs before trim inside one transaction. trim covers the whole table, not only
         * entry's scope, so a write in one scope can evict older rows of another scope once more
         * than 64 rows exist. An entry whose savedAt is already below validAfter is inserted and
         * then deleted by the trim.
         */
        @Transaction
        public void write(Response entry, long validAfter) {
            put(entry);
            trim(validAfter);
        }

        /**
         * Returns null when no row matches or when the row is older than validAfter, so a stale
         * entry looks the same as a missing one.
         */
        @Query("SELECT json FROM home_cache "
                + "WHERE scope = :scope AND `key` = :key AND savedAt >= :validAfter")
        public abstract String read(String scope, String key, long validAfter);

        /** Drops expired rows and keeps only the 64 newest ones. */
        @Query("DELETE FROM home_cache WHERE savedAt < :validAfter "
                + "OR rowid NOT IN (SELECT rowid FROM home_cache "
                + "ORDER BY savedAt DESC, rowid DESC LIMIT 64)")
        abstract void trim(long validAfter);

        /** Drops every cached api/v1/notes/ entry under scope. */
        @Query("DELETE FROM home_cache WHERE scope = :scope AND `key` LIKE 'api/v1/notes/%'")
        public abstract void invalidateNotes(String scope);

        @Query("DELETE FROM home_cache WHERE scope = :scope")
        public abstract void clear(String scope);
    }
}
