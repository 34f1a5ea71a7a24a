/*
 * Wraps a suspending network fetch with a per-scope Room cache that serves as an offline fallback.
 * On success, responses from planner paths and the notes path are saved; when the fetch throws
 * HomeOffline, a saved copy no older than maxAge is returned with "_present_cached" set to true. A
 * null scope skips the cache entirely. All instances share one database.
 */
package ir.brasalio.present.feature.home

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.room.Room
import ir.brasalio.present.feature.home.cache.HomeCacheDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HomeCache(context: Context) {
    private val database = database(context.applicationContext)

    suspend fun read(
        scope: String?,
        path: String,
        query: Map<String, String?>,
        online: suspend () -> JSONObject,
    ): JSONObject {
        if (scope == null) return online()
        // Sorting the query makes the key independent of argument order, e.g. path "p" with {b=1,
        // a=2} always gives p{"a":"2","b":"1"}.
        val key = path + JSONObject(query.toSortedMap())
        // The same cutoff bounds both the fallback read and the write.
        val oldest = System.currentTimeMillis() - maxAge
        val value = try {
            online()
        } catch (error: HomeOffline) {
            // Offline: fall back to a saved response, marked as cached
            return try {
                withContext(Dispatchers.IO) { database.responses().read(scope, key, oldest) }
            } catch (_: SQLiteException) {
                null
            }?.let(::JSONObject)?.put("_present_cached", true) ?: throw error
        }
        if (!path.startsWith("api/v1/planner/") && path != "api/v1/notes/") return value
        val raw = value.toString()
        // Larger bodies are returned but not stored.
        if (raw.length <= maxResponseChars) {
            try {
                withContext(Dispatchers.IO) {
                    database.responses().write(
                        HomeCacheDatabase.Response(scope, key, raw, System.currentTimeMillis()),
                        oldest,
                    )
                }
            } catch (_: SQLiteException) {
            }
        }
        return value
    }

    suspend fun invalidateNotes(scope: String?) {
        scope?.let { withContext(Dispatchers.IO) { database.responses().invalidateNotes(it) } }
    }

    suspend fun clear(scope: String?) {
        scope?.let { withContext(Dispatchers.IO) { database.responses().clear(it) } }
    }

    private companion object {
        @Volatile
        var shared: HomeCacheDatabase? = null

        /**
         * Double-checked locking builds at most one database per process.
         */
        fun database(context: Context): HomeCacheDatabase = shared ?: synchronized(this) {
            shared ?: Room.databaseBuilder(context, HomeCacheDatabase::class.java, "present-home.db").build().also { shared = it }
        }
    }
}
