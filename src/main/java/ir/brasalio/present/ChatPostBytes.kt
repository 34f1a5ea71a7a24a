/*
 * Uploads raw bytes with a content type for an item, returning the JSON reply.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi

import org.json.JSONObject

internal suspend fun chatPostBytes(
    api: JsonApi,
    path: String,
    bytes: ByteArray,
    type: String,
    item: String,
): JSONObject = api.postBytes(path, bytes, type, item)
