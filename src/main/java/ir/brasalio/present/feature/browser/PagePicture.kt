/*
 * Turns a JSON page layout into a LookPlan and renders a View as a scaled-down JPEG, with black
 * boxes and labelled frames drawn over it. parseLook checks the layout size and caps each list.
 * blackBoxes adds to the plan's black boxes any text boxes that match typed or tail strings.
 * renderPicture draws the view, gives up on blank captures, paints the boxes scaled from layout
 * units to bitmap pixels, and returns Base64 output within a length limit. Everything drawn after
 * the view is scaled by bitmap width over plan width.
 */
package ir.brasalio.present.feature.browser

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Base64
import android.view.View
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Longest bitmap side in pixels; larger views are scaled down, never up.
 */
internal const val PICTURE_MAX_SIDE = 1024
/**
 * Upper bound on the Base64 string length; a picture still longer at the lowest quality tried
 * yields null.
 */
internal const val PICTURE_MAX_CHARS = 380_000

/**
 * Used with matches, so the whole ref must be "e" plus one to three digits.
 */
private val refPattern = Regex("e[0-9]{1,3}")

/** Reads x, y, w, h starting at [from]; null when a value is missing or the size is out of range. */
private fun xywh(array: JSONArray?, from: Int = 0): IntArray? {
    if (array == null || array.length() < from + 4) return null
    // Int.MIN_VALUE marks a missing or non-numeric entry, so a real Int.MIN_VALUE is rejected too.
    val values = IntArray(4) { array.optInt(from + it, Int.MIN_VALUE) }
    // Width and height must be 1..20000; x and y may take any value, including negatives.
    if (values.any { it == Int.MIN_VALUE } || values[2] !in 1..20_000 || values[3] !in 1..20_000) return null
    return values
}

internal fun parseLook(raw: String?): LookPlan? {
    // Oversized or unparsable input gives null rather than a partial plan.
    if (raw == null || raw.length > 200_000) return null
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    val dw = json.optInt("w")
    val dh = json.optInt("h")
    // A missing size key reads as 0 and fails these bounds.
    if (dw !in 50..5_000 || dh !in 50..10_000) return null
    // Keeps at most [most] rows and silently drops entries that are not arrays.
    fun rows(key: String, most: Int): List<JSONArray> =
        json.optJSONArray(key)?.let { all ->
            (0 until minOf(all.length(), most)).mapNotNull { all.optJSONArray(it) }
        } ?: emptyList()
    val labels = rows("labels", 80).mapNotNull { row ->
        val ref = row.optString(0).takeIf { it.matches(refPattern) } ?: return@mapNotNull null
        // The row shape is [ref, x, y, w, h]; a row with a bad ref or box is skipped.
        xywh(row, 1)?.let { ref to it }
    }
    return LookPlan(
        width = dw,
        height = dh,
        labels = labels,
        black = rows("black", 200).mapNotNull { xywh(it) },
        texts = rows("texts", 600).mapNotNull { row -> xywh(row)?.let { it to row.optString(4).take(120) } },
    )
}

/** The plan's black boxes plus the text boxes that show a typed value or a masked tail. */
internal fun blackBoxes(
    plan: LookPlan,
    typed: Set<String>,
    tails: Set<String>,
    compact: (String) -> String,
): List<IntArray> {
    if (typed.isEmpty() && tails.isEmpty()) return plan.black
    val shown = plan.texts.filter { (_, raw) ->
        val text = compact(raw)
        // A typed value matches anywhere in the compacted text. A tail matches only when the raw
        // text also holds a masking character, so a bare tail in plain text stays visible.
        typed.any { text.contains(it) } || (tails.any { text.contains(it) } && raw.any { it in "*•●…xX×" })
    }.map { it.first }
    return plan.black + shown
}

/**
 * Draws the visible part of [view] with the [black] boxes filled and the plan's labels framed.
 * @return JPEG in Base64, or null when the view is too small, blank or the picture too large.
 */
internal fun renderPicture(view: View, plan: LookPlan, black: List<IntArray>): String? {
    if (view.width < 50 || view.height < 50) return null
    // Example: a 2048x1000 view gives scale 0.5 and a 1024x500 bitmap, while a 600x400 view keeps
    // scale 1.
    val scale = minOf(1f, PICTURE_MAX_SIDE / maxOf(view.width, view.height).toFloat())
    val bitmap = Bitmap.createBitmap(
        (view.width * scale).toInt().coerceAtLeast(1),
        (view.height * scale).toInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888,
    )
    try {
        val canvas = Canvas(bitmap)
        // The white fill gives transparent page areas a fixed color before the view paints.
        canvas.drawColor(Color.WHITE)
        canvas.save()
        canvas.scale(scale, scale)
        // Shifting by the scroll offsets captures the part currently on screen rather than the
        // content origin.
        canvas.translate(-view.scrollX.toFloat(), -view.scrollY.toFloat())
        view.draw(canvas)
        // Restoring drops the scale and translation, so the boxes below are drawn in bitmap
        // pixels.
        canvas.restore()
        if (isBlank(bitmap)) return null
        // ليست DIP — نحسب نسبتها ذاتياً.
        val css = bitmap.width.toFloat() / plan.width
        val fill = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL }
        fun boxOf(r: IntArray, pad: Float) = RectF(
            r[0] * css - pad, r[1] * css - pad, (r[0] + r[2]) * css + pad, (r[1] + r[3]) * css + pad,
        )
        for (r in black) canvas.drawRect(boxOf(r, 2f), fill)
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(230, 0, 90); style = Paint.Style.STROKE; strokeWidth = 2f
        }
        val tag = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(230, 0, 90); style = Paint.Style.FILL
        }
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Label text is at least 13 pixels and only grows once css passes about 1.18.
            textSize = maxOf(13f, 11f * css)
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        for ((ref, r) in plan.labels) {
            val box = boxOf(r, 0f)
            canvas.drawRect(box, frame)
            val w = ink.measureText(ref) + 6f
            val h = ink.textSize + 4f
            // Keeps the tag inside the bitmap when the box starts off the left or top edge, or too
            // near the right or bottom edge.
            val x = box.left.coerceIn(0f, bitmap.width - w)
            val y = box.top.coerceIn(0f, bitmap.height - h)
            canvas.drawRect(x, y, x + w, y + h, tag)
            canvas.drawText(ref, x + 3f, y + h - 4f, ink)
        }
        // Tries quality 60, then 40; the first encoding within PICTURE_MAX_CHARS is returned.
        for (quality in intArrayOf(60, 40)) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            if (base64.length <= PICTURE_MAX_CHARS) return base64
        }
        return null
    } finally {
        // Recycled on every exit, including both null returns, so the bitmap never leaves this
        // method.
        bitmap.recycle()
    }
}

/** True when a sparse grid of sampled pixels all match the top-left one. */
private fun isBlank(bitmap: Bitmap): Boolean {
    val first = bitmap.getPixel(0, 0)
    // The steps give roughly 16 columns by 24 rows of samples; a difference that falls between
    // samples goes unnoticed.
    val stepX = maxOf(1, bitmap.width / 16)
    val stepY = maxOf(1, bitmap.height / 24)
    var x = 0
    while (x < bitmap.width) {
        var y = 0
        while (y < bitmap.height) {
            if (bitmap.getPixel(x, y) != first) return false
            y += stepY
        }
        x += stepX
    }
    return true
}
