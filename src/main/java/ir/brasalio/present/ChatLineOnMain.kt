/*
 * Hands one text line to a callback on the main dispatcher.
 */
package ir.brasalio.present

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun chatLineOnMain(line: String, onLine: suspend (String) -> Unit) {
    withContext(Dispatchers.Main) { onLine(line) }
}
