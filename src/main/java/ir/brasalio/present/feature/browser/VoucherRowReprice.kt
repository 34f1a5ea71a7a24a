/*
 * Reprices the current ride category, sending the typed voucher unless removing or the field is
 * blank.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.runtime.MutableState

internal suspend fun voucherRowReprice(executor: BrowserRelayExecutor, remove: Boolean, code: MutableState<String>) {
    val category = executor.rideCategory
    val voucher = if (remove) null else code.value.ifBlank { null }
    executor.repriceRide(category, voucher)
}
