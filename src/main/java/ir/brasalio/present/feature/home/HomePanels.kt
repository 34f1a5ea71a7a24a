/*
 * Turns server JSON into home-panel models and formats numbers for display. A panels response is
 * walked entry by entry into panels, and each panel's blocks are read by type, with item lists
 * capped and values rendered as Persian-digit text. A separate reader takes the suggestion toggle
 * and an optional suggested panel. Local events and notes are also shaped into the same list items
 * the built-in panels show.
 */
package ir.brasalio.present.feature.home

import androidx.compose.ui.graphics.Color
import ir.brasalio.present.core.designsystem.persianDigits
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Built-in accent colours a panel can name.
val panelAccents: Map<String, Color> = mapOf(
    "blue" to Color(0xFF4732C9),
    "green" to Color(0xFF2F9E6F),
    "amber" to Color(0xFFC8930F),
    "rose" to Color(0xFFD6456B),
    "violet" to Color(0xFF7C5CD6),
    "slate" to Color(0xFF5F6B7A),
)

// SVG path data for the named panel icons.
internal val panelIconPaths: Map<String, String> = mapOf(
    "chart" to "M4 19h16M6 15l4-4 3 3 5-6",
    "coin" to "M12 3.5a8.5 8.5 0 1 0 0 17a8.5 8.5 0 1 0 0-17M12 7.5v9M14.5 9.5h-3.25a1.75 1.75 0 0 0 0 3.5h1.5a1.75 1.75 0 0 1 0 3.5H9.5",
    "cloud" to "M7 18h10a4 4 0 0 0 .6-7.96A6 6 0 0 0 6.2 11.1 3.5 3.5 0 0 0 7 18z",
    "list" to "M9 6h11M9 12h11M9 18h11M4.5 6h.01M4.5 12h.01M4.5 18h.01",
    "news" to "M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2zM7 9h6M7 13h10M7 16h7",
    "sport" to "M12 3.5a8.5 8.5 0 1 0 0 17a8.5 8.5 0 1 0 0-17M9.2 9.5l2.8-2 2.8 2-1 3.2h-3.6zM6.2 13l4 1.7M17.8 13l-4 1.7M8 18l2.2-3.3M16 18l-2.2-3.3",
    "check" to "M12 3.5a8.5 8.5 0 1 0 0 17a8.5 8.5 0 1 0 0-17M8.5 12.5l2.5 2.5 4.5-5",
    "star" to "M12 4l2.4 5 5.4.6-4 3.7 1.1 5.4L12 16l-4.9 2.7 1.1-5.4-4-3.7 5.4-.6z",
)

fun parsePanels(response: JSONObject): List<HomePanel> {
    // A missing "panels" array gives an empty list. An entry that is not an object makes
    // getJSONObject throw instead of being skipped.
    val arr = response.optJSONArray("panels") ?: return emptyList()
    return (0 until arr.length()).map { parsePanel(arr.getJSONObject(it)) }
}

// `sample` is read as given; at most four usable blocks are kept.
fun parsePanel(p: JSONObject): HomePanel {
    val raw = p.optJSONArray("blocks") ?: JSONArray()
    // The cap comes after nulls are dropped, so unusable blocks do not use up the limit. For
    // example, with six entries where two have unknown types, the first four usable ones are kept.
    val blocks = (0 until raw.length()).mapNotNull { raw.optJSONObject(it)?.let(::parseBlock) }.take(4)
    // The id uses getLong, so a missing or non-numeric id throws. Every other field falls back to
    // an empty string or false.
    return HomePanel(
        id = p.getLong("id"),
        title = p.optString("title").take(32),
        icon = p.optString("icon"),
        accent = p.optString("accent"),
        refresh = p.optString("refresh").take(40),
        sample = p.optBoolean("sample"),
        blocks = blocks,
        stale = p.optBoolean("stale"),
        refreshing = p.optBoolean("refreshing"),
        emoji = emojiOf(p.optString("emoji")),
        art = parseArt(p.optJSONObject("art")),
    )
}

fun parsePanelPreferences(response: JSONObject): HomePanelPreferences {
    // The suggestion is null when the key is absent or has no nested "panel" object.
    val suggestion = response.optJSONObject("suggestion")?.let { raw ->
        val panel = raw.optJSONObject("panel") ?: return@let null
        // The id comes from the outer suggestion object, while title, icon and accent come from
        // the nested panel.
        HomePanelSuggestion(
            id = raw.getLong("id"),
            title = panel.optString("title").take(32),
            icon = panel.optString("icon"),
            accent = panel.optString("accent"),
            reason = raw.optString("reason").take(160),
        )
    }
    return HomePanelPreferences(
        suggestionsEnabled = response.optBoolean("suggestions_enabled"),
        suggestion = suggestion,
    )
}

private fun JSONObject.objects(key: String, limit: Int): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    // Entries that are not objects are skipped before the limit applies.
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.take(limit)
}

// A block value as shown text; numbers are formatted with money().
private fun JSONObject.shown(key: String): String =
    when (val v = opt(key)) {
        // An absent key and an explicit JSON null both show as an empty string.
        null, JSONObject.NULL -> ""
        is Number -> money(v.toDouble())
        else -> v.toString()
    }

// An unknown or unusable block yields null and is dropped by the caller.
private fun parseBlock(b: JSONObject): PanelBlock? = when (b.optString("type")) {
    "metric" -> PanelBlock.Metric(
        b.objects("items", 3).map {
            MetricItem(
                label = it.optString("label"),
                value = it.shown("value"),
                unit = it.optString("unit"),
                delta = if (it.has("delta") && !it.isNull("delta")) it.optDouble("delta") else null,
                note = it.optString("note"),
            )
        },
    )
    "progress" -> PanelBlock.Progress(
        label = b.optString("label"),
        value = b.optDouble("value", 0.0),
        max = b.optDouble("max", 0.0),
        src = b.optString("src").takeIf { it.isNotEmpty() },
    )
    "list" -> PanelBlock.Items(
        items = b.objects("items", 5).map {
            // Only an https link of sane length is kept.
            val url = it.optString("url").let { u -> if (u.startsWith("https://") && u.length <= 500) u else "" }
            ListItem(
                title = it.optString("title"),
                meta = it.optString("meta"),
                value = it.shown("value"),
                url = url,
                summary = it.optString("summary").take(300),
            )
        },
        src = b.optString("src").takeIf { it.isNotEmpty() },
    )
    "text" -> b.optString("text").takeIf { it.isNotBlank() }?.let { PanelBlock.Note(it.take(160)) }
    "spark" -> {
        // This return leaves parseBlock itself, so a spark without a points array is dropped.
        val a = b.optJSONArray("points") ?: return null
        // Non-numeric points turn into NaN and are filtered out, then only the newest 30 are kept.
        // For example, [1, "x", 3] becomes [1.0, 3.0], which is just enough for a Spark.
        val values = (0 until a.length())
            .map { a.optDouble(it) }
            .filter { !it.isNaN() }
            .takeLast(30)
        if (values.size >= 2) PanelBlock.Spark(b.optString("label"), values) else null
    }
    else -> null
}

// Arabic-script grouping and decimal separators, Persian digits.
fun money(v: Double): String {
    // ROOT symbols make the pattern emit ',' and '.', which are then swapped for the Arabic
    // separators. At most two decimals are kept, so 1234.567 becomes "1,234.57" before the swap.
    val fa = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.ROOT))
    return fa.format(v).replace(",", "٬").replace(".", "٫").persianDigits()
}

// A minute of the day as HH:MM in Persian digits, e.g. 545 gives ۰۹:۰۵.
fun timeLabel(minute: Int): String = "%02d:%02d".format(Locale.ROOT, minute / 60, minute % 60).persianDigits()

// Local events and notes shaped as list items for the built-in panels.
fun liveFor(events: List<HomeEvent>, nowMinute: Int, notes: List<HomeNote>): PanelLive {
    // Events are ordered by start minute. An event counts as done once its end minute is at or
    // before nowMinute, so minute 540 with duration 60 is done from 600.
    val today = events.sortedBy { it.minute }.map {
        val done = it.minute + it.duration <= nowMinute
        ListItem(it.title, timeLabel(it.minute), if (done) "گذشته" else "", done)
    }
    // The middle value counts finished events. A note with a blank title uses the first 30
    // characters of its preview instead.
    return PanelLive(
        today,
        today.count { it.done },
        notes.map { ListItem(it.title.ifBlank { it.preview.take(30) }, it.preview.take(30)) },
    )
}
