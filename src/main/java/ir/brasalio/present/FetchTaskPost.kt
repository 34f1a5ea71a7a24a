/*
 * Thin wrapper that forwards a JSON-body POST with a token to JsonApi.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi
import org.json.JSONObject

internal suspend fun fetchTaskPost(api: JsonApi, path: String, body: JSONObject, token: String): JSONObject = api.post(path, body, token)
