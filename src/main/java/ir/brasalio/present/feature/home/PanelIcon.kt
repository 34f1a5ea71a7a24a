/*
 * Reads and writes home-panel state held in Compose MutableState (the opened ListItem and a
 * show-all flag), draws panel icons, and picks an icon name for a panel. Icon names index
 * panelIconPaths, whose path strings are parsed and stroked on a Canvas, with the star path used
 * for any name missing from that map.
 */
package ir.brasalio.present.feature.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

private fun panelBlockOpened(opened: MutableState<ListItem?>): ListItem? = opened.value

private fun setPanelBlockOpened(opened: MutableState<ListItem?>, item: ListItem?) {
    opened.value = item
}

private fun panelBlockAll(all: MutableState<Boolean>): Boolean = all.value

private fun setPanelBlockAll(all: MutableState<Boolean>, value: Boolean) {
    all.value = value
}

/**
 * Selecting an item just makes it the opened one, replacing any earlier selection.
 */
private fun panelBlockSelect(x: ListItem, opened: MutableState<ListItem?>) = setPanelBlockOpened(opened, x)

// Draws the icon path (defined on a 24x24 grid) as a rounded stroke scaled to the canvas width.
@Composable
internal fun PanelIcon(name: String, tint: Color, size: Dp) {
        // Keyed on name, so the path string is parsed again only when the icon name changes;
        // getValue throws if "star" itself is absent from the map.
        val path = remember(name) { PathParser().parsePathString(panelIconPaths[name] ?: panelIconPaths.getValue("star")).toPath() }
        Canvas(Modifier.size(size)) {
            // Maps the 24-unit grid onto the canvas, e.g. a 48px-wide canvas gives a scale of 2.
            val scale = this.size.width / 24f
            // The stroke is drawn inside the transform, so its 1.8 width is in grid units and
            // grows with the scale too.
            withTransform({ scale(scale, scale, Offset.Zero) }) {
                drawPath(
                    path = path,
                    color = tint,
                    style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }

// Uses the given icon if it is a known non-default one; otherwise guesses one from keywords in the title.
fun panelIconName(icon: String, title: String): String {
        // "star" is excluded here so that it still falls through to keyword guessing.
        if (icon in panelIconPaths && icon != "star") return icon
        val text = title.lowercase()
        return when {
            // Substring checks on the lowercased title, first match wins, so a title with both
            // gold and news words gets "coin".
            listOf("طلا", "سکه", "ارز", "دلار", "قیمت", "بورس", "gold", "coin").any { it in text } -> "coin"
            listOf("ورزش", "فوتبال", "لیگ", "مسابقه", "sport", "football").any { it in text } -> "sport"
            listOf("خبر", "اخبار", "news").any { it in text } -> "news"
            // The escape is a zero-width non-joiner, so only a title written with that character
            // matches this keyword.
            listOf("هوا", "آب\u200cوهوا", "weather").any { it in text } -> "cloud"
            listOf("نمودار", "آمار", "روند", "chart").any { it in text } -> "chart"
            listOf("کار", "فهرست", "لیست", "task", "list").any { it in text } -> "list"
            else -> "star"
        }
    }
