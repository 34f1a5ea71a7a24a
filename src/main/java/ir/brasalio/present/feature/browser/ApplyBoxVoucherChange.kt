/*
 * Toggles an offered voucher: null when already applied, otherwise the offer's code.
 */
package ir.brasalio.present.feature.browser

internal suspend fun applyBoxVoucherChange(executor: BrowserRelayExecutor, applied: Boolean, offer: BoxVoucher) {
    executor.applyBoxVoucher(if (applied) null else offer.code)
}
