/*
 * Fetches the raw bytes stored for an item at a path.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi

internal suspend fun chatGetBytes(api: JsonApi, path: String, item: String): ByteArray =
    api.getBytes(path, item)
