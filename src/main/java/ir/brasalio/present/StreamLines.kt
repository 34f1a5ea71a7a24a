/*
 * Polls every 15 seconds until an access token exists, then passes each raw stream line to onLine
 * while a child coroutine turns signed-in settings emissions into network-channel triggers.
 */
package ir.brasalio.present

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun relayLines(
    s: NotifyBackground.Sources,
    network: Channel<Unit>,
    onLine: suspend (String) -> Unit,
) {
    // Wait until signed in (an access token exists).
    while (s.auth.accessToken() == null) delay(15_000L)
    // Drop a connectivity signal left over from before the stream opens.
    network.tryReceive()
    coroutineScope {
        val watch = launch {
            s.settings.signedIn().collect { signedIn ->
                if (signedIn) network.trySend(Unit)
            }
        }
        try {
            s.messages.streamRaw(s.settings).collect { onLine(it) }
        } finally {
            // coroutineScope waits for its children, so without cancelling the watcher this
            // function would not return after the stream ends.
            watch.cancel()
        }
    }
}
