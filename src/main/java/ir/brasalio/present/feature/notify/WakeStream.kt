/*
 * Runs a reconnect loop around a stream the caller supplies: open feeds lines to a callback, sync
 * refreshes data, and pause waits between rounds. The failure count is the only state kept across
 * rounds, and it picks the fixed delay or the growing backoff.
 */
package ir.brasalio.present.feature.notify

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/** Reconnect backoff: 0 failures → no wait; doubles from 5s up to a 5min cap. */
fun streamBackoffMs(failures: Int): Long =
    if (failures <= 0) 0L else minOf(5_000L shl minOf(failures - 1, 6), 300_000L)

/** A wake frame line of the stream: `event: sync`. */
fun isSyncLine(line: String): Boolean = line.trim() == "event: sync"

/**
 * Keeps a wake stream open for as long as the coroutine is active.
 *
 * Every sync line received marks the connection as alive and triggers [sync].
 * A round in which no sync line arrived (including one that failed with an
 * exception) counts as a failure: [sync] runs once and the next connect waits
 * for [streamBackoffMs]. After a healthy round the failures are forgotten and
 * the stream reconnects after [RECONNECT_MS].
 */
suspend fun runWakeStream(
    open: suspend (suspend (String) -> Unit) -> Unit,
    sync: suspend () -> Unit,
    pause: suspend (Long) -> Unit,
) {
    var failures = 0
    while (coroutineContext.isActive) {
        var alive = false
        try {
            // alive is set before sync runs, so a round whose sync throws after a wake line still
            // counts as healthy.
            open { line -> if (isSyncLine(line)) { alive = true; sync() } }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine ends the loop rather than counting as a
            // failed round.
            throw e
        } catch (_: Exception) {
        }
        failures = if (alive) 0 else failures + 1
        // Poll once per failed round, never while healthy; a poll that fails too still leads to
        // the backoff and the next connect.
        if (!alive) try { sync() } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        // For example, failures 1 gives 5s, 3 gives 5000 shl 2 = 20s, and 7 or more gives 320s
        // clamped to 300s.
        pause(if (alive) RECONNECT_MS else streamBackoffMs(failures))
    }
}

private const val RECONNECT_MS = 2_000L
