/*
 * Forwards the chosen box kind key to the relay executor unchanged.
 */
package ir.brasalio.present.feature.browser

internal suspend fun selectBoxKind(executor: BrowserRelayExecutor, key: String) {
    executor.pickBoxKind(key)
}
