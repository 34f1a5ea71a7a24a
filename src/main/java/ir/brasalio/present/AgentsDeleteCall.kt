/*
 * Binds one DELETE path at construction, so each call supplies only the bearer token and gets back
 * the JSON response.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi
import org.json.JSONObject

internal class AgentsDeleteCall(
    private val api: JsonApi,
    private val path: String
) : suspend (String) -> JSONObject {
    override suspend fun invoke(bearer: String): JSONObject {
        return api.delete(path, bearer)
    }
}
