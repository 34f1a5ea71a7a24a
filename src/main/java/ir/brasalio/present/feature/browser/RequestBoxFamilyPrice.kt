/*
 * Asks the relay executor to price the box family; takes no input.
 */
package ir.brasalio.present.feature.browser

internal suspend fun requestBoxFamilyPrice(executor: BrowserRelayExecutor) {
    executor.priceBoxFamily()
}
