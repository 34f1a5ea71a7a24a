/*
 * Keeps syncing home data in a loop until the given scope is cancelled.
 */
package ir.brasalio.present

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Syncs home quietly every five minutes while the scope stays active. */
internal class NotifyStartLoop(private val runtime: NotifyRuntime) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            runtime.quietly { runtime.syncHome() }
            // The wait comes after each sync, so the first sync runs at once. Cancellation during
            // the delay also ends the loop by throwing.
            delay(300_000L)
        }
    }
}
