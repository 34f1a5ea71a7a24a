/*
 * Holds the phone's current position for the browser while a run is open. A call to start seeds
 * the held fix from the phone's remembered locations, then subscribes to each available provider,
 * whose updates arrive on the main looper. Each new fix is weighed against the held one by
 * pickFix, and the better one is kept. Callbacks registered through next are fed once and then
 * dropped. best reads the held fix without locking or waiting, and stop clears the subscriptions,
 * the held fix and the callbacks together.
 */
package ir.brasalio.present.feature.browser

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The one source of phone fixes while a run is open.
 *
 * [best] answers synchronously from the last accepted fix, so the browser's geolocation
 * bridge can answer without waiting on a callback.
 */
object AppLocation {
    private const val UPDATE_MS = 3_000L

    /**
     * The held fix is read by best from any thread without taking the lock, so it is volatile. It
     * can be null when no acceptable fix has been seen yet.
     */
    @Volatile private var latest: PhoneFix? = null
    /**
     * A non-null manager means at least one provider is subscribed. offer and start both test it.
     */
    @Volatile private var manager: LocationManager? = null
    /**
     * Copy-on-write lets next add or cancel a callback while offer is iterating over the list.
     */
    private val waiting = CopyOnWriteArrayList<(PhoneFix) -> Unit>()

    private val listener =
        object : LocationListener {
            // Every update gets the same screening [start] does: a fast, coarse network
            // fix must not steal "best" from a better one we already hold.
            override fun onLocationChanged(location: Location) = offer(location.toFix())

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(
                provider: String?,
                status: Int,
                extras: Bundle?,
            ) {}

            override fun onProviderEnabled(provider: String) {}

            override fun onProviderDisabled(provider: String) {}
        }

    /**
     * Age uses the elapsed-realtime clock in milliseconds, converted from nanoseconds. A missing
     * accuracy becomes NaN, which pickFix then rejects.
     */
    private fun Location.toFix() =
        PhoneFix(
            latitude,
            longitude,
            if (hasAccuracy()) accuracy else Float.NaN,
            elapsedRealtimeNanos / 1_000_000,
            time,
            provider ?: "?",
        )

    private fun offer(fix: PhoneFix) {
        // After stop, a late update from the platform cannot bring back a fix or wake any
        // callbacks.
        if (manager == null) return
        // The held fix competes with the new one. If neither is acceptable, the held fix stays as
        // it is and the callbacks keep waiting.
        val best = pickFix(listOfNotNull(latest, fix), SystemClock.elapsedRealtime()) ?: return
        latest = best
        val answer = latest ?: return
        // Each callback runs inside runCatching, so one that throws does not stop the rest.
        // Clearing the list afterwards makes every callback one-shot.
        waiting.forEach { runCatching { it(answer) } }
        waiting.clear()
    }

    /**
     * The providers worth listening to, in preference order, limited to those the
     * phone has.
     */
    private fun providers(lm: LocationManager): List<String> {
        // If the platform call fails, it is treated as if there were no providers, so nothing is
        // subscribed.
        val available = runCatching { lm.allProviders }.getOrDefault(emptyList())
        return buildList {
            // The fused provider exists only on API 31 (S) and later. The list order is the
            // preference order, and filtering keeps that order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
        }.filter { it in available }
    }

    /**
     * Begin reading. Does nothing while updates are already running.
     */
    @Synchronized
    fun start(context: Context) {
        // The method is idempotent: while subscribed, repeated calls change nothing.
        if (manager != null) return
        val lm = context.applicationContext.getSystemService(LocationManager::class.java)
        if (lm == null) {
            GeoLog.note("start", "no LocationManager")
            return
        }
        // Start from what the phone already remembers, screened like everything else,
        // so a coarse "passive" value can't shadow an earlier good fix.
        val now = SystemClock.elapsedRealtime()
        // The passive provider is read for its remembered value only and is never subscribed.
        // distinct stops a provider from being queried twice.
        val remembered =
            (providers(lm) + LocationManager.PASSIVE_PROVIDER).distinct().mapNotNull { p ->
                runCatching { lm.getLastKnownLocation(p)?.toFix() }.getOrNull()
            }
        // Any fix already held competes with the remembered ones. The result may be null if none
        // of them is acceptable.
        latest = pickFix(listOfNotNull(latest) + remembered, now)

        val active =
            providers(lm).filter { p ->
                runCatching {
                    // Updates are requested every 3 s with no minimum distance. A provider whose
                    // request throws, for example a SecurityException when permission is missing,
                    // is left out.
                    lm.requestLocationUpdates(p, UPDATE_MS, 0f, listener, Looper.getMainLooper())
                }.isSuccess
            }
        // If no subscription succeeded, manager stays null, so a later start tries again.
        if (active.isNotEmpty()) manager = lm
        GeoLog.note(
            "start",
            "providers=${active.joinToString(",").ifEmpty { "none" }} " +
                "last_known=${latest?.let { GeoLog.describe(it, now) } ?: "none"}",
        )
    }

    /** Stop the updates and forget the held fix and any waiters. */
    @Synchronized
    fun stop() {
        val lm = manager
        // manager is cleared before removeUpdates so that any update arriving in between is
        // ignored by offer.
        manager = null
        latest = null
        waiting.clear()
        if (lm != null) {
            runCatching { lm.removeUpdates(listener) }
            GeoLog.note("stop", "")
        }
    }

    /**
     * The freshest acceptable fix, or null. Never blocks.
     */
    fun best(now: Long = SystemClock.elapsedRealtime()): PhoneFix? =
        latest?.takeIf { pickFix(listOf(it), now) != null }

    /**
     * A one-shot wait for the next accepted fix. Returns the cancel handle.
     */
    fun next(then: (PhoneFix) -> Unit): () -> Unit {
        // The callback fires at most once, on the thread that delivered the accepting fix. It is
        // not called with a fix that is already held.
        waiting += then
        // Cancelling after the callback has fired, or cancelling twice, is harmless.
        return { waiting -= then }
    }
}
