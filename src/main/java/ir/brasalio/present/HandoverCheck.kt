/*
 * Hides the browser overlay when a handover ends, keeping the previous handover flag in shared
 * Compose state between calls.
 */
package ir.brasalio.present

import androidx.compose.runtime.MutableState
import ir.brasalio.present.feature.browser.BrowserRelayExecutor
import kotlinx.coroutines.CoroutineScope

// Когда передача (takeover или ожидание resume) заканчивается, открытый
// браузерный overlay закрывается; текущее состояние запоминается для
// следующей проверки.
internal class HandoverCheck(
    private val executor: BrowserRelayExecutor?,
    private val wasHandedOver: MutableState<Boolean>,
    private val showBrowser: MutableState<Boolean>,
) {
    operator fun invoke(scope: CoroutineScope) {
        // A null executor counts as no handover.
        val needsTakeover = executor?.takeover != null || executor?.needsResume == true
        // Only the true-to-false edge hides the overlay: previous true and now false hides it,
        // while false followed by false leaves it alone.
        if (wasHandedOver.value && !needsTakeover) {
            showBrowser.value = false
        }
        // Written after the check so the next call compares against this result.
        wasHandedOver.value = needsTakeover
    }
}
