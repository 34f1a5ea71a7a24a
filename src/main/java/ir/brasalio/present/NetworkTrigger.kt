/*
 * ConnectivityManager callback that turns each available network into a Unit trigger on a channel
 * of the kind awaitNetwork waits on.
 */
package ir.brasalio.present

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.Channel

/** Signals the channel when a network becomes available. */
class NetworkTrigger(
    private val channel: Channel<Unit>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(n: Network) {
        // trySend never suspends the callback, and a signal the channel cannot take is dropped.
        channel.trySend(Unit)
    }
}
