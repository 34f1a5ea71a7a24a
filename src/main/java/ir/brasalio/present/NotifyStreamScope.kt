/*
 * Sends each line read from the notify stream endpoint to onLine, while a sibling coroutine in the
 * given scope watches for a network signal.
 */
package ir.brasalio.present

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Streams notify events until the stream ends, the network changes or the access token changes. */
private class NotifyStreamScope(
    private val sources: NotifyBackground.Sources,
    private val network: Channel<Unit>,
    private val onLine: suspend (String) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // After one network signal, this child throws, which fails the given scope and stops the
        // read.
        val cutoff = scope.launch {
            network.receive()
            throw IOException("network changed")
        }
        sources.call { access ->
            sources.api.eventLines(
                "api/v1/notify/stream/",
                0L,
                access,
                75L,
            ) { line ->
                // A changed access token makes this stream stale.
                if (sources.auth.accessToken() != access) throw IOException("session changed")
                onLine(line)
            }
        }
        // Reached only when the stream ends normally. Cancelling the watcher keeps a later signal
        // from failing the scope.
        cutoff.cancel()
    }
}
