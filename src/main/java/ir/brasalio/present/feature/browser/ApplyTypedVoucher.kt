/*
 * Toggles a typed voucher code through applyBoxVoucher, where null removes it.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.runtime.MutableState

internal suspend fun applyTypedVoucher(executor: BrowserRelayExecutor, applied: Boolean, code: MutableState<String>) {
    // An empty field also gives null, so "" with applied false removes rather than applies.
    val chosen = if (applied) null else code.value.takeIf { it.isNotEmpty() }
    executor.applyBoxVoucher(chosen)
}
