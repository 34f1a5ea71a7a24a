/*
 * Records location and browser events both to logcat and to a synchronized buffer of the last 40
 * timestamped lines, which recent() returns oldest first.
 */
package ir.brasalio.present.feature.browser

import android.os.SystemClock
import android.util.Log

/**
 * Log of the location bridge's decisions: written to logcat and kept as a
 * short in-memory tail.
 */
object GeoLog {
    private const val TAG = "cupiGeo"
    private val lines = ArrayDeque<String>()

    /** provider · age · accuracy, e.g. "network age=114s acc=648m". */
    internal fun describe(fix: PhoneFix, now: Long = SystemClock.elapsedRealtime()): String =
        "${fix.provider} age=${fix.ageMs(now) / 1_000}s acc=${fix.accuracy.toInt()}m"

    @Synchronized
    internal fun note(event: String, detail: String, tag: String = TAG) {
        val line = "$event $detail".trim()
        // A failing logcat write is swallowed so the line still reaches the buffer.
        runCatching { Log.i(tag, line) }
        // Buffered lines start with wall-clock seconds since the epoch.
        lines.addLast("${System.currentTimeMillis() / 1_000} $line")
        // Keep only the last 40 lines.
        while (lines.size > 40) lines.removeFirst()
    }

    /** Browser-session entry (same buffer; distinct tag so logcat separates them). */
    internal fun browser(detail: String) = note("read", detail, tag = "cupiBrowser")

    /** Oldest first. */
    @Synchronized
    internal fun recent(): List<String> = lines.toList()
}
