/*
 * Turns one fixed line and its callback into a block that runs inside a coroutine scope, handing
 * that line to onLine without using the scope itself.
 */
package ir.brasalio.present

import kotlinx.coroutines.CoroutineScope

internal class ChatLineScope(
    private val onLine: suspend (String) -> Unit,
    private val line: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onLine(line)
    }
}
