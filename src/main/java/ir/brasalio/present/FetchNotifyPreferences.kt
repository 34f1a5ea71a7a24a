/*
 * Loads the account's notification preferences as a JSON object, using the token passed on each
 * call.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi
import org.json.JSONObject

// Предпочтения уведомлений аккаунта — JSON-ответ `GET` эндпоинта
// `notify/preferences`
internal class FetchNotifyPreferences(
    private val api: JsonApi,
) {
    /**
     * The empty map means no query parameters are sent.
     */
    suspend operator fun invoke(token: String): JSONObject = api.get("api/v1/notify/preferences/", mapOf(), token)
}
