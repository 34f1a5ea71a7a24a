/*
 * Performs a GET on a path with query parameters for an item, returning JSON.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi

import org.json.JSONObject

internal suspend fun homeGet(
        api: JsonApi,
        path: String,
        query: Map<String, String>,
        item: String,
    ): JSONObject = api.get(path, query, item)
