/*
 * Bounded wait: a timeout returns normally, and an arriving trigger is consumed from the channel.
 */
package ir.brasalio.present

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

/** Suspend until a connectivity-up trigger arrives or [ms] passes. */
internal suspend fun awaitNetwork(t: Channel<Unit>, ms: Long) {
    withTimeoutOrNull(ms) { t.receive() }
}
