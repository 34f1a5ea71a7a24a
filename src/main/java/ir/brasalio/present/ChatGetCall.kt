/*
 * Binds one GET path and query map at construction, so each call supplies only the bearer token
 * and gets back the JSON response.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi
import org.json.JSONObject

internal class ChatGetCall(
    private val api: JsonApi,
    private val path: String,
    private val query: Map<String, String>
) : suspend (String) -> JSONObject {
    override suspend fun invoke(bearer: String): JSONObject {
        return api.get(path, query, bearer)
    }
}
