/*
 * Turns one stream frame into a typed ChatEvent by switching on its type tag and parsing the JSON
 * in data. Required fields read with get* throw JSONException when missing, and opt* fields fall
 * back to defaults. Unknown types give null so the caller can skip them.
 */
package ir.brasalio.present.feature.chat

import java.util.UUID
import org.json.JSONObject

/** A parsed stream frame. */
internal data class StreamRecord(
    val id: Long,
    val type: String,
    val data: String,
) {
    /**
     * Example: type "delta" with data {"text":"Hi"} gives Delta("Hi"), but data without text
     * throws rather than returning null.
     */
    fun event(): ChatEvent? =
        when (type) {
            "stage" -> ChatEvent.Stage(JSONObject(data).optString("stage"))
            "delta" -> ChatEvent.Delta(JSONObject(data).getString("text"))
            "products" -> JSONObject(data).let { body ->
                val arr = body.optJSONArray("products")
                // The heading is cut to 60 characters. Entries that parseProduct rejects are
                // dropped before the first 10 are kept. A missing products array gives an empty
                // list.
                ChatEvent.Products(
                    heading = body.optString("heading").take(60),
                    products = (0 until (arr?.length() ?: 0)).map { arr!!.optJSONObject(it) }
                        .mapNotNull(::parseProduct).take(10),
                    compare = body.optBoolean("compare"),
                )
            }
            "panel_created" -> JSONObject(data).let { p ->
                ChatEvent.PanelCreated(CreatedPanel(p.getLong("panel_id"), p.getString("title")))
            }
            // A frame missing its fields cannot render a card; drop the card, keep the stream.
            "task_question" -> JSONObject(data).let { body ->
                val choices = body.optJSONArray("choices")
                // taskId is always set, but the question is null when question_id or choices is
                // absent. pick defaults to 1 and is clamped to 1..8, so 20 becomes 8. Quantities
                // are read only when cart is true.
                ChatEvent.TaskQuestion(
                    taskId = body.getLong("task_id"),
                    question = if (!body.has("question_id") || choices == null) null else
                        ChatQuestion(
                            taskId = body.getLong("task_id"),
                            id = body.getString("question_id"),
                            prompt = body.optString("prompt"),
                            choices = (0 until choices.length()).map { i ->
                                choices.getJSONObject(i).let { it.getString("id") to it.getString("label") }
                            },
                            products = choiceProducts(choices),
                            pick = body.optInt("pick", 1).coerceIn(1, 8),
                            cart = body.optBoolean("cart"),
                            quantities = if (body.optBoolean("cart")) cartQuantities(choices)
                            else emptyMap(),
                        ),
                )
            }
            "card_void" -> ChatEvent.CardVoid
            "done" -> JSONObject(data).let {
                // Both text and message_id are required.
                ChatEvent.Done(it.getString("text"), it.getLong("message_id"))
            }
            "failed" -> JSONObject(data).let {
                // text defaults to an empty string, and message_id becomes null when absent.
                ChatEvent.Failed(it.getString("code"), it.optString("text"),
                    if (it.has("message_id")) it.getLong("message_id") else null)
            }
            "cancelled" -> JSONObject(data).let {
                // Every field is optional here, and code comes last.
                ChatEvent.Cancelled(it.optString("text"),
                    if (it.has("message_id")) it.getLong("message_id") else null,
                    it.optString("code"))
            }
            "browser_call" -> JSONObject(data).let {
                // A malformed exchange_id makes UUID.fromString throw.
                ChatEvent.BrowserCall(
                    UUID.fromString(it.getString("exchange_id")),
                    it.getString("operation"),
                    it.optString("site"),
                )
            }
            else -> null   // unknown event: ignored
        }
}
