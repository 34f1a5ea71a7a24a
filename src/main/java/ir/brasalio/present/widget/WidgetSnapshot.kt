/*
 * Holds the data the widgets show and turns it into, and back from, a flat JSON object with short
 * keys. toJson writes every field and nests upcoming events and week days as arrays of small
 * objects. fromJson reads them back with opt lookups, so absent keys fall back to empty strings,
 * zero or false. Both methods must use the same keys, or fields are lost when a saved snapshot is
 * reloaded.
 */
package ir.brasalio.present.widget

import org.json.JSONArray
import org.json.JSONObject

/** مدلی که ویجت‌ها نمایش می‌دهند. */
data class WidgetSnapshot(
    val date: String = "",
    val month: String = "",
    val done: Int = 0,
    val total: Int = 0,
    /** رویدادهای پیش رو. */
    val upcoming: List<WidgetEvent> = emptyList(),
    val nextTitle: String = "",
    val nextLine: String = "",
    val week: List<WidgetDay> = emptyList(),
    val noteTitle: String = "",
    val notePreview: String = ""
) {
    /** درصد پیشرفت؛ وقتی total صفر است، صفر. */
    val percent: Int get() = if (total == 0) 0 else done * 100 / total

    /**
     * percent is not written, since it is derived from done and total on each read.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("date", date).put("month", month).put("done", done).put("total", total)
        .put("next_title", nextTitle).put("next_line", nextLine)
        .put("note_title", noteTitle).put("note_preview", notePreview)
        .put("upcoming", JSONArray(upcoming.map { JSONObject().put("t", it.title).put("m", it.time) }))
        .put("week", JSONArray(week.map {
            JSONObject().put("w", it.weekday).put("d", it.day).put("today", it.today).put("n", it.dots)
        }))

    companion object {
        fun fromJson(j: JSONObject): WidgetSnapshot {
            // A missing array becomes an empty one, so the list comes out empty instead of
            // failing.
            val up = j.optJSONArray("upcoming") ?: JSONArray()
            val days = j.optJSONArray("week") ?: JSONArray()
            return WidgetSnapshot(
                date = j.optString("date"), month = j.optString("month"),
                done = j.optInt("done"), total = j.optInt("total"),
                upcoming = (0 until up.length()).map { i ->
                    val o = up.getJSONObject(i); WidgetEvent(o.optString("t"), o.optString("m"))
                },
                nextTitle = j.optString("next_title"), nextLine = j.optString("next_line"),
                week = (0 until days.length()).map { i ->
                    val o = days.getJSONObject(i)
                    WidgetDay(o.optString("w"), o.optString("d"), o.optBoolean("today"), o.optInt("n"))
                },
                noteTitle = j.optString("note_title"), notePreview = j.optString("note_preview")
            )
        }
    }
}
