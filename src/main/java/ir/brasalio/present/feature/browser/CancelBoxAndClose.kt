/*
 * Sends a cancellation with the typed reason, keeps the executor's reply as the shown message, and
 * closes only on an empty reply.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.runtime.MutableState

internal suspend fun cancelBoxAndClose(
    executor: BrowserRelayExecutor,
    reasonId: Int,
    reason: MutableState<String>,
    said: MutableState<String>,
    busy: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    said.value = executor.cancelBox(reasonId, reason.value)
    // Busy is cleared for every reply, not only a successful one.
    busy.value = false
    // An empty reply means the cancellation went through, so the panel closes.
    if (said.value.isEmpty()) {
        onClose()
    }
}
