/*
 * Deletes an item at a path and returns the JSON reply.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi

import org.json.JSONObject

internal suspend fun chatDelete(api: JsonApi, path: String, item: String): JSONObject =
    api.delete(path, item)
