/*
 * Turns a JSON array of choices into maps keyed by each choice's id; both functions skip entries
 * that are not objects, and when ids repeat toMap keeps the last one.
 */
package ir.brasalio.present.feature.chat

import org.json.JSONArray

/**
 * Maps each choice id to its initial quantity, clamped to 1..20; entries that
 * are not objects are skipped.
 */
fun cartQuantities(choices: JSONArray): Map<String, Int> =
    (0 until choices.length()).mapNotNull { i ->
        val choice = choices.optJSONObject(i) ?: return@mapNotNull null
        // A missing quantity counts as 1; 0 becomes 1 and 35 becomes 20.
        choice.optString("id") to choice.optInt("quantity", 1).coerceIn(1, 20)
    }.toMap()

fun choiceProducts(choices: JSONArray): Map<String, ChoiceProduct> =
    (0 until choices.length()).mapNotNull { i ->
        val choice = choices.optJSONObject(i) ?: return@mapNotNull null
        val image = shopUrl(choice.optString("image_url").ifEmpty { null })
        // Cap the decorative text lengths.
        val price = choice.optString("price").trim().take(40)
        val detail = choice.optString("detail").trim().take(60)
        // Choices with neither an image nor a price get no entry in the map.
        if (image == null && price.isEmpty()) return@mapNotNull null
        choice.optString("id") to ChoiceProduct(image, price, detail)
    }.toMap()
