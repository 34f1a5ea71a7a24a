/*
 * Returns the executor's dismissBox bound as a plain no-argument callback.
 */
package ir.brasalio.present.feature.browser

internal fun boxDismissAction(executor: BrowserRelayExecutor): () -> Unit {
    return executor::dismissBox
}
