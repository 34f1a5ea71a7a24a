/*
 * Accepts only a page snapshot from one host, gathers short trimmed texts from its content items,
 * and rejects pages whose combined text does not show an assigned ride. Each text containing a
 * marker word is returned with its neighbours, in first-seen order, capped at ten entries.
 */
package ir.brasalio.present.feature.browser

import org.json.JSONObject

/**
 * Collects the texts on a ride page that mention the driver or vehicle, together with their
 * neighbouring texts. Returns null while no driver has been assigned yet.
 */
fun rideAssignmentDetails(page: JSONObject): List<String>? {
    if (page.optString("host") != "app.snapp.taxi") return null

    val content = page.optJSONArray("content") ?: return null
    val fields = mutableListOf<String>()
    for (index in 0 until content.length()) {
        val item = content.optJSONObject(index) ?: continue
        // Each key adds at most one text, and texts outside 2 to 120 characters are dropped.
        listOf("h", "t", "name", "value").forEach { key ->
            item.optString(key)
                .trim()
                .takeIf { it.length in 2..120 }
                ?.let(fields::add)
        }
    }

    val uniqueFields = fields.distinct()
    val combined = uniqueFields.joinToString(" ")
    // A still-searching page is rejected unless a plate already appears in it.
    if ("در جستجوی راننده" in combined && "پلاک" !in combined) return null
    if (listOf("راننده", "پلاک").none(combined::contains)) return null
    if (listOf("پلاک", "خودرو", "ماشین", "دقیقه", "کیلومتر").none(combined::contains)) return null

    val assignment = linkedSetOf<String>()
    val markers = listOf("راننده", "پلاک", "خودرو", "ماشین", "دقیقه", "کیلومتر")
    uniqueFields.forEachIndexed { index, field ->
        if (markers.any(field::contains)) {
            // Neighbours come from the deduplicated list, so index minus one at the first item
            // yields null and is skipped.
            uniqueFields.getOrNull(index - 1)?.let(assignment::add)
            assignment.add(field)
            uniqueFields.getOrNull(index + 1)?.let(assignment::add)
        }
    }
    return assignment
        .filterNot { it == "در جستجوی راننده" }
        .take(10)
        .takeIf(List<String>::isNotEmpty)
}
