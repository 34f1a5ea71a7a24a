/*
 * Binds one POST path and JSON body at construction, so each call supplies only the bearer token
 * and gets back the response.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi
import org.json.JSONObject

internal class BrowserPostCall(
    private val api: JsonApi,
    private val path: String,
    private val body: JSONObject
) : suspend (String) -> JSONObject {
    override suspend fun invoke(bearer: String): JSONObject {
        return api.post(path, body, bearer)
    }
}
