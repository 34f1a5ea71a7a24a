/*
 * Forwards each event line from the API stream to the callback, switching to the main dispatcher
 * per line.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi

internal suspend fun chatEventLines(
    api: JsonApi,
    path: String,
    after: Long,
    token: String,
    onLine: suspend (String) -> Unit,
) {
    api.eventLines(path, after, token) { line ->
        chatLineOnMain(line, onLine)
    }
}
