/*
 * Writes a preferences body, fixed at construction, to the same path the fetch reads from.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi
import org.json.JSONObject

// Отправляет `body` в `PATCH` эндпоинта `notify/preferences` и возвращает JSON-ответ.
internal class SaveNotifyPreferences(
    private val api: JsonApi,
    private val body: JSONObject,
) {
    /**
     * Every call resends the same body; changed preferences need a new instance.
     */
    suspend operator fun invoke(token: String): JSONObject = api.patch("api/v1/notify/preferences/", body, token)
}
