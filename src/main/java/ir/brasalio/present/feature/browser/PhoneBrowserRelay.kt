/*
 * Claims a pending browser call for an agent run from the server and posts its observation back.
 * claim builds the per-exchange path, rejects unknown operations and blank tokens, and packages
 * the response. answer must be given that same call, because it reuses the stored path and token.
 * Observations that would leak a current secret are sent as an error code instead.
 */
package ir.brasalio.present.feature.browser

import java.io.IOException
import java.util.UUID
import org.json.JSONObject

internal class PhoneBrowserRelay(
    private val secrets: () -> Collection<String> = { emptyList() },
    private val post: suspend (String, JSONObject) -> JSONObject?,
) {
    suspend fun claim(runId: Long, exchangeId: UUID): ClaimedBrowserCall {
        require(runId > 0)
        val path = "api/v1/agent/runs/$runId/browser/$exchangeId"
        val response = post("$path/claim/", JSONObject())
            ?: throw IOException("Empty claim response")
        // A missing operation, token, arguments or expiry throws JSONException rather than
        // IOException.
        val operation = response.getString("operation")
        if (operation !in relayOperations) throw IOException("Unsupported browser operation")
        val token = response.getString("claim_token")
        if (token.isBlank()) throw IOException("Empty claim token")
        return ClaimedBrowserCall(
            operation = operation,
            arguments = response.getJSONObject("arguments"),
            expiresAt = response.getString("expires_at"),
            token = token,
            path = path,
        )
    }

    suspend fun answer(call: ClaimedBrowserCall, observation: JSONObject) {
        // Pay calls and calls whose arguments set confirm to true get "uncertain"; every other
        // call gets "not_allowed".
        val danger = if (call.operation != "pay" && !call.arguments.optBoolean("confirm")) "not_allowed" else "uncertain"
        // An observation that would reveal a secret is replaced by an error.
        val safe = if (leaks(observation, secrets())) JSONObject().put("error", danger) else observation
        // The post result is ignored, so a null response is not treated as a failure here.
        post(
            "${call.path}/observation/",
            JSONObject().put("claim_token", call.token).put("observation", safe),
        )
    }
}
