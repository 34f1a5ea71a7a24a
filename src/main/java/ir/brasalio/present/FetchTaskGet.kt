/*
 * Thin wrapper that forwards a GET with query and token to JsonApi.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi
import org.json.JSONObject

internal suspend fun fetchTaskGet(api: JsonApi, path: String, query: Map<String, String>, token: String): JSONObject = api.get(path, query, token)
