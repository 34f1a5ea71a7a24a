/*
 * Gives the notification features one shared set of network sources, starts the live NotifyRuntime
 * and schedules a WorkManager poll as a fallback. Every home, task, chat and preference request
 * goes through Sources.call, which attaches the access token and retries once after a refresh. The
 * sources are built lazily and held in one process-wide instance, so the runtime and later callers
 * share one AuthRepository and one HomeCache.
 */
package ir.brasalio.present

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.chat.ChatSignInRequired
import ir.brasalio.present.feature.chat.ChatStreamInterrupted
import ir.brasalio.present.feature.chat.JsonChatSource
import ir.brasalio.present.feature.home.HomeCache
import ir.brasalio.present.feature.home.JsonHomeSource
import ir.brasalio.present.feature.home.homeCacheScope
import ir.brasalio.present.feature.tasks.JsonTasksSource
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import java.util.concurrent.TimeUnit

/**
 * Background notification wiring: builds the shared network sources, starts the
 * live [NotifyRuntime], and schedules a periodic WorkManager poll as a fallback.
 */
object NotifyBackground {

    /**
     * The network sources used for notifications.
     *
     * All of them go through the one [auth] repository, so an expired token is
     * refreshed on a single pipeline.
     */
    class Sources(
        val api: JsonApi,
        val auth: AuthRepository,
        private val cache: HomeCache? = null,
    ) {
        /** Runs [request] with an access token, refreshing once after a 401. */
        suspend fun <T> call(request: suspend (accessToken: String) -> T): T {
            // A null token fails at once with NotSignedIn, before any request is sent.
            val token = auth.accessToken() ?: throw NotSignedIn()
            return try {
                request(token)
            } catch (failure: ApiFailure) {
                // Only a 401 leads to a refresh; any other status is rethrown unchanged.
                if (failure.status != 401) throw failure
                // The stale token is passed in so the repository can tell which token failed. The
                // retry runs once, so a second 401 propagates to the caller.
                val refreshed = auth.refreshAfter(token) ?: throw NotSignedIn()
                request(refreshed)
            }
        }

        val home: JsonHomeSource = JsonHomeSource(
            get = { path, query -> call { api.get(path, query, it) } },
            patch = { path, body -> call { api.patch(path, body, it) } },
            post = { path, body ->
                call {
                    // If this post gets a 401, the whole block runs again with the refreshed
                    // token. The notes cache is then invalidated under the scope of the token that
                    // actually succeeded, and only after the post has returned.
                    val created = api.post(path, body, it)
                    // Creating a note invalidates the cached notes for this session.
                    if (path.startsWith("api/v1/notes/")) cache?.invalidateNotes(homeCacheScope(API_BASE_URL, it))
                    created
                }
            },
        )

        val tasks: JsonTasksSource = JsonTasksSource(
            get = { path, query -> call { api.get(path, query, it) } },
            post = { path, body -> call { api.post(path, body, it) } },
        )

        /**
         * Chat requests go through [chatCall], so a missing session surfaces as
         * [ChatSignInRequired].
         */
        val chat: JsonChatSource = JsonChatSource(
            get = { path, query -> chatCall { api.get(path, query, it) } },
            post = { path, body -> chatCall { api.post(path, body, it) } },
            lines = { path, cursor, onEvent ->
                try {
                    // The stream shares the refresh logic, so a 401 while opening it is retried
                    // once with a new token.
                    chatCall { token -> api.eventLines(path, cursor, token) { line -> onEvent(line) } }
                } catch (failure: ApiFailure) {
                    // Catch clauses are checked in order, so API failures and sign-in errors pass
                    // through as they are. Only other I/O failures reach the branch that wraps
                    // them.
                    throw failure
                } catch (failure: ChatSignInRequired) {
                    throw failure
                } catch (failure: IOException) {
                    // Any other I/O failure means the stream was interrupted.
                    throw ChatStreamInterrupted(failure)
                }
            },
        )

        /**
         * Reads the notify stream until it ends, handing [onWake] each line; a changed access token
         * makes the stream stale.
         */
        suspend fun tasks(readSeconds: Long, onWake: suspend (String) -> Unit) {
            call { access ->
                api.eventLines("api/v1/notify/stream/", 0L, access, readSeconds) { line ->
                    if (auth.accessToken() != access) throw IOException("session changed")
                    onWake(line)
                }
            }
        }

        /** The session, as whether one is signed in, checked every 15 seconds. */
        val settings: SessionSettings = SessionSettings(auth)

        /** The notify stream's raw lines. */
        val messages: StreamMessages = StreamMessages(this)

        /** Like [call], but a missing session is reported as [ChatSignInRequired]. */
        private suspend fun <T> chatCall(request: suspend (accessToken: String) -> T): T =
            try {
                // Only NotSignedIn is translated; API failures and other errors leave unchanged.
                call(request)
            } catch (failure: NotSignedIn) {
                throw ChatSignInRequired()
            }
    }

    private const val API_BASE_URL = BuildConfig.API_URL

    /**
     * Volatile lets the lock-free read in sources see a fully built instance that another thread
     * published.
     */
    @Volatile
    private var made: Sources? = null

    /** Null when no backend URL is configured; otherwise built once and shared. */
    fun sources(context: Context): Sources? {
        if (API_BASE_URL.isEmpty()) return null
        // Double-checked locking: the fast path skips the lock once the sources exist, and the
        // second check inside the lock ensures only one Sources is ever built.
        return made ?: synchronized(this) {
            made ?: run {
                // The same client is handed to AuthRepository, so token refreshes use the same
                // connection as ordinary requests.
                val api = JsonApi(API_BASE_URL)
                Sources(
                    api = api,
                    auth = AuthRepository(
                        api,
                        KeystoreSessionStore(context.applicationContext, API_BASE_URL),
                    ),
                    cache = HomeCache(context.applicationContext),
                ).also { made = it }
            }
        }
    }

    /**
     * Starts the notification runtime, unless one is already running or no
     * backend is configured.
     */
    fun start(context: Context) {
        // An early return here keeps repeated calls from building a second runtime while one is
        // running.
        if (NotifyRuntime.running) return
        val sources = sources(context) ?: return
        // The preference lambdas go through call too, so they get the same single-refresh
        // behaviour as the other sources.
        NotifyRuntime(
            context = context,
            home = sources.home,
            tasks = sources.tasks,
            getPrefs = { sources.call { sources.api.get("api/v1/notify/preferences/", emptyMap(), it) } },
            patchPrefs = { body -> sources.call { sources.api.patch("api/v1/notify/preferences/", body, it) } },
        ).start()
    }

    /**
     * Schedules a poll every fifteen minutes while the network is connected.
     *
     * `KEEP` leaves an already scheduled poll under this name in place.
     */
    fun scheduleFallback(context: Context) {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val work = PeriodicWorkRequest.Builder(
            NotifyWorker::class.java,
            15,
            TimeUnit.MINUTES,
        ).setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
        ).build()

        // Because the work is unique and uses KEEP, calling this on every launch neither
        // duplicates the poll nor resets its schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "notify-fallback",
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    class SessionSettings(private val auth: AuthRepository) {
        fun signedIn(): Flow<Boolean> = flow {
            while (true) {
                emit(auth.accessToken() != null)
                delay(15_000L)
            }
        }.distinctUntilChanged()
    }

    class StreamMessages(private val sources: Sources) {
        /** The lines of the notify stream while [settings] has a session; ends with the stream. */
        fun streamRaw(settings: SessionSettings): Flow<String> = channelFlow {
            if (!settings.signedIn().first()) return@channelFlow
            sources.tasks(75L) { send(it) }
        }
    }

    suspend fun loadTasks(sources: Sources) = taskRows(sources)

    /** Thrown when no access token is available, before or after a refresh. */
    class NotSignedIn : IOException()
}
