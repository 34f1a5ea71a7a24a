/*
 * Unpauses the given relay executor by calling setPaused with false.
 */
package ir.brasalio.present.feature.browser

internal suspend fun resumeRelay(executor: BrowserRelayExecutor) {
    executor.setPaused(false)
}
