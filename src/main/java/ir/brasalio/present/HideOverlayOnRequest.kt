/*
 * Forces the browser overlay hidden while a request is pending and never sets it visible.
 */
package ir.brasalio.present

import androidx.compose.runtime.MutableState
import ir.brasalio.present.feature.browser.BrowserRelayExecutor
import kotlinx.coroutines.CoroutineScope

// Пока у исполнителя есть запрос, браузерный overlay скрыт.
internal class HideOverlayOnRequest(
    private val executor: BrowserRelayExecutor?,
    private val showBrowser: MutableState<Boolean>,
) {
    operator fun invoke(scope: CoroutineScope) {
        // A null executor or null request leaves the flag as it is.
        if (executor?.request != null) showBrowser.value = false
    }
}
