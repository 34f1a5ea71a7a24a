/*
 * Same forwarding as selectBoxKind: the key reaches pickBoxKind unchanged.
 */
package ir.brasalio.present.feature.browser

internal suspend fun selectBoxKindAgain(executor: BrowserRelayExecutor, key: String) {
    executor.pickBoxKind(key)
}
