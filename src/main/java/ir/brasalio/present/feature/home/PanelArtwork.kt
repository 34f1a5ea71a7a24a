/*
 * Chooses and draws small animated topic pictures for home panels. panelArt sorts a panel into a
 * PanelArt by searching its title for keywords; weather panels are also sorted by their block
 * text. topicAccent and emojiAccent map a topic or an emoji to an accent colour. PanelArtwork
 * draws the chosen PanelArt on a Canvas using private DrawScope helpers, all driven by one looping
 * 0–1 clock. Separately, parseArt turns a JSON "shapes" array into checked, size-limited ArtShape
 * values, and CustomArtwork compiles those into paths once and draws them in a 0–100 coordinate
 * space scaled to the canvas.
 */
package ir.brasalio.present.feature.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Allows only SVG path command letters, digits, exponent letters, dots, commas, whitespace and
 * minus signs, from 1 to 600 characters. It limits the characters, not the grammar, so a matching
 * string can still fail to parse later.
 */
private val ART_PATH = Regex("^[MmLlHhVvCcSsQqTtAaZz0-9eE.,\\s-]{1,600}$")
/**
 * Accepts exactly "#" plus six hex digits, so alpha and three-digit shorthand forms are rejected.
 */
private val ART_HEX = Regex("^#[0-9a-fA-F]{6}$")

/**
 * Flattens a block's visible text into one string for weather keyword matching. The when has no
 * else branch, so a new PanelBlock subtype must be added here for the expression to stay
 * exhaustive.
 */
private fun words(block: PanelBlock): String = when (block) {
    is PanelBlock.Metric -> block.items.joinToString(" ") { "${it.label} ${it.value} ${it.note}" }
    is PanelBlock.Items -> block.items.joinToString(" ") { "${it.title} ${it.meta} ${it.value}" }
    is PanelBlock.Note -> block.text
    is PanelBlock.Spark -> block.label
    is PanelBlock.Progress -> block.label
}

/**
 * Pick a topic's artwork from the panel's title; a weather panel picks its
 * artwork from the words in its blocks. Matching is loose (Persian + English
 * substrings).
 */
fun panelArt(panel: HomePanel): PanelArt {
    // Lowercasing only affects the English keywords; the Persian ones have no case.
    val t = panel.title.lowercase()
    // The first matching branch wins, so order decides ties: a title containing both "gold" and
    // "dollar" gives GoldBars. Matching is by substring, so a keyword inside a longer word also
    // matches.
    return when {
        listOf("طلا", "سکه", "gold").any { it in t } -> PanelArt.GoldBars
        listOf("دلار", "ارز", "یورو", "dollar", "currency").any { it in t } -> PanelArt.Cash
        listOf("سیاسی", "سیاست", "politic").any { it in t } -> PanelArt.Politics
        listOf("ورزش", "فوتبال", "لیگ", "sport", "football").any { it in t } -> PanelArt.Sport
        listOf("فناوری", "تکنولوژی", "هوش مصنوعی", "tech").any { it in t } -> PanelArt.Tech
        listOf("هوا", "weather").any { it in t } -> {
            // For weather, the title names only the topic, so the condition is found in the joined
            // text of all blocks.
            val c = panel.blocks.joinToString(" ") { words(it) }.lowercase()
            when {
                // Snow is tested before rain, so text mentioning both gives Snow.
                listOf("برف", "snow").any { it in c } -> PanelArt.Snow
                listOf("باران", "رگبار", "rain").any { it in c } -> PanelArt.Rain
                // The partly-cloudy phrases come before the plain cloud words because one of them
                // contains a cloud keyword as a substring; swapping the order would turn partly
                // cloudy into Cloud.
                listOf("نیمه", "کمی ابر", "پراکنده", "partly").any { it in c } -> PanelArt.SunCloud
                listOf("ابر", "cloud", "مه").any { it in c } -> PanelArt.Cloud
                else -> PanelArt.Sun
            }
        }
        else -> PanelArt.None
    }
}

/**
 * The artwork's signature colour. A known topic keeps its own colour; for
 * [PanelArt.None] the [fallback] is used.
 */
fun topicAccent(art: PanelArt, fallback: Color): Color = when (art) {
    // Some topics share a colour: Sport uses the same green as Cash, and the two sun variants
    // share one blue.
    PanelArt.GoldBars -> Color(0xFFC8930F)
    PanelArt.Cash -> Color(0xFF2F9E6F)
    PanelArt.Sun, PanelArt.SunCloud -> Color(0xFF2F86D6)
    PanelArt.Cloud, PanelArt.Rain -> Color(0xFF5B7BA6)
    PanelArt.Snow -> Color(0xFF4FA3C7)
    PanelArt.Politics -> Color(0xFF5F6B7A)
    PanelArt.Sport -> Color(0xFF2F9E6F)
    PanelArt.Tech -> Color(0xFF7C5CD6)
    PanelArt.None -> fallback
}

/**
 * The icon's signature colour for a custom panel — the same identity idea as
 * [topicAccent], but keyed off the user's chosen emoji. An explicit accent
 * (anything but blank, "blue" or "amber") keeps [fallback].
 */
fun emojiAccent(emoji: String, chosen: String, fallback: Color): Color {
    // Matching is by exact string, including the U+FE0F variation selector, so an emoji sent
    // without it (for example "✈" alone) falls to the else branch and returns the fallback.
    val byTopic = when (emoji) {
        "⚽", "💼", "📈", "🕌", "🏀", "🏐" -> Color(0xFF2F9E6F)   // green
        "✈\uFE0F", "📅", "📚", "🔭", "🌍" -> Color(0xFF2F86D6)      // blue
        "💊", "🍲", "🎬", "🛍\uFE0F" -> Color(0xFFD6456B)           // rose
        "💻", "📶", "🎮", "🎵" -> Color(0xFF7C5CD6)                 // violet
        "🚗", "🏠", "🗞\uFE0F", "🏛\uFE0F" -> Color(0xFF5F6B7A)     // slate
        else -> return fallback
    }
    // Only the blank, "blue" or "amber" choices let the emoji colour win. For example, ("⚽", "",
    // f) gives green, while ("⚽", "rose", f) gives f.
    return if (chosen.isBlank() || chosen == "blue" || chosen == "amber") byTopic else fallback
}

/** A continuously-animating 2D artwork for a panel topic, drawn on the canvas. */
@Composable
fun PanelArtwork(art: PanelArt, modifier: Modifier = Modifier, size: Dp = 58.dp) {
    // One transition drives every artwork. t rises linearly from 0 to 1 over 6 seconds, then jumps
    // back to 0. Motions built from whole multiples of t, such as rain at 3t or the cursor at 6t,
    // line up at the restart.
    val clock = rememberInfiniteTransition(label = "panelArt")
    val t by clock.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart),
        label = "artClock",
    )
    // The artwork helpers position everything from the canvas width alone, for both axes.
    Canvas(modifier.size(size)) {
        when (art) {
            // Here size is the Dp parameter, which shadows DrawScope.size, so it is converted with
            // toPx. The other branches use this.size to reach the canvas's pixel Size.
            PanelArt.Sun -> sun(Offset(size.toPx() * 0.5f, size.toPx() * 0.5f), size.toPx() * 0.27f, t)
            PanelArt.SunCloud -> {
                sun(Offset(this.size.width * 0.62f, this.size.height * 0.36f), this.size.width * 0.2f, t)
                cloud(Offset(this.size.width * 0.44f, this.size.height * 0.62f), this.size.width * 0.4f, Color.White, Color(0xFFC9D4E4))
            }
            PanelArt.Cloud -> cloud(Offset(this.size.width * 0.5f, this.size.height * 0.56f), this.size.width * 0.44f, Color(0xFFE9EEF6), Color(0xFFB7C3D6))
            PanelArt.Rain -> {
                cloud(Offset(this.size.width * 0.5f, this.size.height * 0.44f), this.size.width * 0.42f, Color(0xFFDCE3EE), Color(0xFF9AA9C0))
                for (i in 0 until 3) {
                    val x = this.size.width * (0.32f + i * 0.18f)
                    // Each drop cycles through a phase of (3t + 0.33i) mod 1, so it falls three
                    // times per clock cycle, staggered by a third, over 12% of the height from
                    // 70%. For example, at t = 0.5 and i = 1 the phase is 0.83, so y ≈ 0.80h.
                    val y = this.size.height * (0.7f + ((t * 3f + i * 0.33f) % 1f) * 0.12f)
                    // The end point sits 2dp left and 6dp lower, which gives the streak its slant.
                    drawLine(Color(0xFF4F8FE0), Offset(x, y), Offset(x - 2.dp.toPx(), y + 6.dp.toPx()), 2.2.dp.toPx(), StrokeCap.Round)
                }
            }
            PanelArt.Snow -> {
                cloud(Offset(this.size.width * 0.5f, this.size.height * 0.44f), this.size.width * 0.42f, Color.White, Color(0xFFB9CCE0))
                for (i in 0 until 3) {
                    val x = this.size.width * (0.3f + i * 0.2f)
                    // Flakes cycle twice per clock cycle with phases 0.4 apart and drift down
                    // through 10% of the height from 72%.
                    val y = this.size.height * (0.72f + ((t * 2f + i * 0.4f) % 1f) * 0.1f)
                    drawCircle(Color(0xFF8DBBE0), 2.4.dp.toPx(), Offset(x, y))
                }
            }
            PanelArt.GoldBars -> goldBars(t)
            PanelArt.Cash -> cash()
            PanelArt.Politics -> parliament()
            PanelArt.Sport -> football(t)
            PanelArt.Tech -> laptop(t)
            PanelArt.None -> {}
        }
    }
}

/** Stacked gold ingots, with a soft glint sweeping across and a faint sparkle. */
private fun DrawScope.goldBars(t: Float) {
    val w = size.width
    val grad = Brush.linearGradient(
        colors = listOf(Color(0xFFFFE08A), Color(0xFFF2B829), Color(0xFFB9860F)),
        start = Offset(0f, 0f),
        end = Offset(w, w),
    )
    val edge = Color(0xFF9A6B05)
    // One ingot: a trapezoid with a highlight along its top edge.
    fun ingot(cx: Float, cy: Float, bw: Float, bh: Float) {
        // The top edge is inset by 16% of the bar width on each side, which turns the rectangle
        // into a trapezoid.
        val top = bw * 0.16f
        val path = Path().apply {
            moveTo(cx - bw / 2f + top, cy - bh / 2f)
            lineTo(cx + bw / 2f - top, cy - bh / 2f)
            lineTo(cx + bw / 2f, cy + bh / 2f)
            lineTo(cx - bw / 2f, cy + bh / 2f)
            close()
        }
        // The fill is drawn before the outline so the edge stays visible on top.
        drawPath(path, grad)
        drawPath(path, edge, style = Stroke(1.dp.toPx()))
        // Top-face highlight.
        drawLine(
            Color.White.copy(alpha = 0.7f),
            Offset(cx - bw / 2f + top + 2.dp.toPx(), cy - bh / 2f + 1.5.dp.toPx()),
            Offset(cx + bw / 2f - top - 2.dp.toPx(), cy - bh / 2f + 1.5.dp.toPx()),
            1.4.dp.toPx(), StrokeCap.Round,
        )
    }
    val bw = w * 0.46f
    val bh = w * 0.2f
    // The two lower bars span 0.06w–0.52w and 0.48w–0.94w, overlapping slightly, and the third
    // sits centred above them.
    ingot(w * 0.29f, w * 0.74f, bw, bh)
    ingot(w * 0.71f, w * 0.74f, bw, bh)
    ingot(w * 0.50f, w * 0.52f, bw, bh)
    // A glint streaks diagonally across, on a repeating sweep.
    val g = (t * 1.6f) % 1f
    if (g < 0.35f) {
        val prog = g / 0.35f
        val x = w * (0.1f + prog * 0.8f)
        val a = sin(prog * PI.toFloat()) * 0.55f
        drawLine(
            Color.White.copy(alpha = a),
            Offset(x, w * 0.38f),
            Offset(x - w * 0.18f, w * 0.86f),
            3.dp.toPx(), StrokeCap.Round,
        )
    }
    // A pulsing four-point sparkle.
    val sp = 0.6f + sin(t * 2f * PI.toFloat() * 2f) * 0.4f
    drawSparkle(Offset(w * 0.80f, w * 0.26f), w * 0.09f * sp)
}

/**
 * Two crossed lines, each of half-length r, form the four points.
 */
private fun DrawScope.drawSparkle(c: Offset, r: Float) {
    val col = Color(0xFFFFF4C7)
    drawLine(col, Offset(c.x - r, c.y), Offset(c.x + r, c.y), 1.6.dp.toPx(), StrokeCap.Round)
    drawLine(col, Offset(c.x, c.y - r), Offset(c.x, c.y + r), 1.6.dp.toPx(), StrokeCap.Round)
}

/** A tilted banknote and a coin. */
private fun DrawScope.cash() {
    val w = size.width
    // With no pivot given, the rotation turns about the canvas centre. The coin is drawn
    // afterwards, outside the rotation.
    rotate(-12f) {
        // With no start or end given, the gradient runs diagonally across the whole drawing area.
        val green = Brush.linearGradient(listOf(Color(0xFF7FD3A8), Color(0xFF2F9E6F)))
        drawRoundRect(green, Offset(w * 0.10f, w * 0.30f), Size(w * 0.80f, w * 0.44f), CornerRadius(6.dp.toPx()))
        drawCircle(Color.White.copy(alpha = 0.5f), w * 0.10f, Offset(w * 0.50f, w * 0.52f))
        // The outline repeats the note's exact rectangle and is drawn after the fill and the
        // watermark circle so it stays on top.
        drawRoundRect(Color(0xFF1F7A52), Offset(w * 0.10f, w * 0.30f), Size(w * 0.80f, w * 0.44f), CornerRadius(6.dp.toPx()), style = Stroke(1.dp.toPx()))
    }
    // The gradient's radius (0.16w) is slightly larger than the coin's (0.15w), so the coin's edge
    // falls just inside the darker end.
    val coin = Brush.radialGradient(listOf(Color(0xFFFFE08A), Color(0xFFD9A21B)), center = Offset(w * 0.72f, w * 0.70f), radius = w * 0.16f)
    drawCircle(coin, w * 0.15f, Offset(w * 0.72f, w * 0.70f))
}

/** A glowing, slowly rotating sun. */
private fun DrawScope.sun(center: Offset, r: Float, t: Float) {
    // A wide warm halo.
    drawCircle(Brush.radialGradient(listOf(Color(0x66FFD45C), Color.Transparent), center, r * 2f), r * 2f, center)
    // Rays, rotating slowly.
    rotate(360f * t / 8f, pivot = center) {
        // Eight rays are spaced 45° apart, each running from 1.3r to 1.65r, outside the disc and
        // inside the 2r halo. The rotation above turns them 45° per clock cycle, one ray's
        // spacing, so the restart of the clock shows no jump.
        for (i in 0 until 8) {
            val a = i * PI.toFloat() / 4f
            val p1 = Offset(center.x + cos(a) * r * 1.3f, center.y + sin(a) * r * 1.3f)
            val p2 = Offset(center.x + cos(a) * r * 1.65f, center.y + sin(a) * r * 1.65f)
            drawLine(Color(0xFFFFB627), p1, p2, r * 0.18f, StrokeCap.Round)
        }
    }
    // The disc is drawn last so it sits over the halo.
    drawCircle(Brush.radialGradient(listOf(Color(0xFFFFE680), Color(0xFFFFB627)), center, r), r, center)
}

/** A rounded puffy cloud — a few overlapping circles, soft and calm. */
private fun DrawScope.cloud(center: Offset, w: Float, top: Color, bottom: Color) {
    // The gradient runs from 0.5w above the centre, just past the top of the largest puff at
    // 0.48w, to 0.35w below, past the base's bottom at 0.28w.
    val g = Brush.verticalGradient(listOf(top, bottom), center.y - w * 0.5f, center.y + w * 0.35f)
    drawCircle(g, w * 0.26f, Offset(center.x - w * 0.30f, center.y + w * 0.02f))
    drawCircle(g, w * 0.36f, Offset(center.x + w * 0.02f, center.y - w * 0.12f))
    drawCircle(g, w * 0.24f, Offset(center.x + w * 0.36f, center.y + w * 0.04f))
    // The corner radius is half the base's height, so both ends are fully rounded.
    drawRoundRect(g, Offset(center.x - w * 0.56f, center.y), Size(w * 1.16f, w * 0.28f), CornerRadius(w * 0.14f))
}

/** The dome and columns of a legislature, simplified to flat forms. */
private fun DrawScope.parliament() {
    val w = size.width
    val stone = Brush.verticalGradient(listOf(Color(0xFFF4F6FA), Color(0xFFC3CBD8)), w * 0.2f, w * 0.9f)
    val edge = Color(0xFF7D889A)
    // Flagpole and a three-band flag, then the dome behind the pediment.
    drawLine(edge, Offset(w * 0.5f, w * 0.08f), Offset(w * 0.5f, w * 0.24f), 1.2.dp.toPx())
    drawRect(Color(0xFF2F9E6F), Offset(w * 0.5f, w * 0.08f), Size(w * 0.13f, w * 0.03f))
    drawRect(Color.White, Offset(w * 0.5f, w * 0.11f), Size(w * 0.13f, w * 0.03f))
    drawRect(Color(0xFFD6456B), Offset(w * 0.5f, w * 0.14f), Size(w * 0.13f, w * 0.03f))
    // Starting at 180° and sweeping 180° covers the upper half of the oval, and useCenter closes
    // it into a filled dome. The oval's centre lies at 0.37w, below the pediment's apex at 0.34w,
    // so the pediment drawn next hides the dome's base.
    drawArc(stone, 180f, 180f, useCenter = true, topLeft = Offset(w * 0.32f, w * 0.22f), size = Size(w * 0.36f, w * 0.30f))
    drawArc(edge, 180f, 180f, useCenter = true, topLeft = Offset(w * 0.32f, w * 0.22f), size = Size(w * 0.36f, w * 0.30f), style = Stroke(1.dp.toPx()))
    // Pediment.
    val tri = Path().apply { moveTo(w * 0.12f, w * 0.46f); lineTo(w * 0.5f, w * 0.34f); lineTo(w * 0.88f, w * 0.46f); close() }
    drawPath(tri, stone)
    drawPath(tri, edge, style = Stroke(1.dp.toPx()))
    drawRect(stone, Offset(w * 0.14f, w * 0.46f), Size(w * 0.72f, w * 0.05f))
    // Five columns.
    for (i in 0 until 5) {
        // The columns are centred at 0.20w, 0.35w, 0.50w, 0.65w and 0.80w.
        val cx = w * (0.20f + i * 0.15f)
        drawRoundRect(stone, Offset(cx - w * 0.03f, w * 0.51f), Size(w * 0.06f, w * 0.26f), CornerRadius(2.dp.toPx()))
        drawLine(edge.copy(alpha = 0.6f), Offset(cx, w * 0.53f), Offset(cx, w * 0.75f), 0.8.dp.toPx())
    }
    // Plinth and steps.
    drawRect(stone, Offset(w * 0.10f, w * 0.77f), Size(w * 0.80f, w * 0.05f))
    val steps = Brush.verticalGradient(listOf(Color(0xFFD5DBE5), Color(0xFFA9B3C3)))
    drawRect(steps, Offset(w * 0.05f, w * 0.82f), Size(w * 0.90f, w * 0.06f))
}

/** A football that rocks back and forth above its shadow. */
private fun DrawScope.football(t: Float) {
    val w = size.width
    val center = Offset(w * 0.5f, w * 0.52f)
    val r = w * 0.36f
    // Shadow on the pitch.
    drawOval(Color(0x33000000), Offset(center.x - r * 0.8f, center.y + r * 0.95f), Size(r * 1.6f, r * 0.22f))
    // The ball rocks around its centre.
    val spin = sin(t * 2f * PI.toFloat()) * 18f
    rotate(spin, pivot = center) {
        // The gradient's centre is shifted up and left of the ball's centre to place the highlight
        // there.
        drawCircle(Brush.radialGradient(listOf(Color.White, Color(0xFFDDE2EA)), center + Offset(-r * 0.3f, -r * 0.3f), r * 1.4f), r, center)
        // Classic pentagon patches + the five seam lines between them.
        fun pentagon(pc: Offset, pr: Float, turn: Float) {
            val path = Path()
            for (i in 0 until 5) {
                // Subtracting π/2 puts the first vertex straight up.
                val a = turn + i * 2f * PI.toFloat() / 5f - PI.toFloat() / 2f
                val pt = Offset(pc.x + cos(a) * pr, pc.y + sin(a) * pr)
                if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
            }
            path.close()
            drawPath(path, Color(0xFF1E2430))
        }
        pentagon(center, r * 0.30f, 0f)
        for (i in 0 until 5) {
            val a = i * 2f * PI.toFloat() / 5f - PI.toFloat() / 2f
            // All outer patches share a 36° turn, which flips them relative to the centre patch.
            // Each then points a vertex at the ball's centre, at 0.62r.
            pentagon(Offset(center.x + cos(a) * r * 0.82f, center.y + sin(a) * r * 0.82f), r * 0.20f, PI.toFloat() / 5f)
            // Seam from the centre patch out towards an outer patch.
            drawLine(Color(0xFF1E2430), Offset(center.x + cos(a) * r * 0.30f, center.y + sin(a) * r * 0.30f), Offset(center.x + cos(a) * r * 0.66f, center.y + sin(a) * r * 0.66f), 1.2.dp.toPx())
        }
        // The rim is stroked last so it lies over the patches.
        drawCircle(Color(0xFF1E2430), r, center, style = Stroke(1.2.dp.toPx()))
    }
}

/** A laptop, with a rising trend line and a blinking cursor on its screen. */
private fun DrawScope.laptop(t: Float) {
    val w = size.width
    val screen = Offset(w * 0.16f, w * 0.20f)
    val screenSize = Size(w * 0.68f, w * 0.44f)
    drawRoundRect(Color(0xFF2B2F3A), screen, screenSize, CornerRadius(4.dp.toPx()))
    // Insetting 0.03w on every side leaves a dark bezel around the coloured screen.
    val inner = Offset(screen.x + w * 0.03f, screen.y + w * 0.03f)
    val innerSize = Size(screenSize.width - w * 0.06f, screenSize.height - w * 0.06f)
    drawRect(Brush.linearGradient(listOf(Color(0xFF8E7BFF), Color(0xFF4A5EF2)), inner, Offset(inner.x + innerSize.width, inner.y + innerSize.height)), inner, innerSize)
    // A climbing trend line.
    val pts = listOf(0.08f to 0.80f, 0.35f to 0.55f, 0.55f to 0.65f, 0.85f to 0.25f)
    val trend = Path()
    for (i in pts.indices) {
        val (px, py) = pts[i]
        val pt = Offset(inner.x + innerSize.width * px, inner.y + innerSize.height * py)
        if (i == 0) trend.moveTo(pt.x, pt.y) else trend.lineTo(pt.x, pt.y)
    }
    drawPath(trend, Color.White, style = Stroke(1.6.dp.toPx(), cap = StrokeCap.Round))
    // A blinking cursor.
    if ((t * 6f) % 1f < 0.5f) {
        drawRect(Color.White, Offset(inner.x + innerSize.width * 0.10f, inner.y + innerSize.height * 0.18f), Size(1.6.dp.toPx(), innerSize.height * 0.2f))
    }
    // Keyboard base beneath the screen.
    val base = Path().apply { moveTo(w * 0.08f, w * 0.70f); lineTo(w * 0.92f, w * 0.70f); lineTo(w * 0.86f, w * 0.78f); lineTo(w * 0.14f, w * 0.78f); close() }
    drawPath(base, Brush.verticalGradient(listOf(Color(0xFFD5DAE3), Color(0xFF9CA4B3)), w * 0.7f, w * 0.78f))
    drawRoundRect(Color(0xFF7D869A), Offset(w * 0.42f, w * 0.70f), Size(w * 0.16f, w * 0.025f), CornerRadius(2.dp.toPx()))
}

/** Parses an opaque `#rrggbb` colour, or null when [value] isn't one. */
private fun artColour(value: String): Color? =
    if (ART_HEX.matches(value)) Color((0xFF000000 or value.substring(1).toLong(16))) else null

/**
 * Reads at most the first 16 entries under "shapes" and keeps those with a valid path and at least
 * one valid colour. A shared 6000-character budget caps the total path text. For example, ten
 * 600-character paths use the whole budget, so every later entry is skipped, even a short one.
 */
fun parseArt(raw: JSONObject?): List<ArtShape> {
    // A null object, or a missing or non-array "shapes" value, yields an empty list.
    val list = raw?.optJSONArray("shapes") ?: return emptyList()
    var budget = 6000                      // total path length across all shapes
    return buildList {
        for (i in 0 until minOf(list.length(), 16)) {
            // Entries that are not objects are skipped but still count toward the limit of 16.
            val o = list.optJSONObject(i) ?: continue
            // A missing "d" becomes an empty string, which the regex rejects because it requires
            // at least one character.
            val d = o.optString("d").trim()
            if (!ART_PATH.matches(d) || d.length > budget) continue
            val fill = artColour(o.optString("fill"))
            val stroke = artColour(o.optString("stroke"))
            // A shape with neither colour is dropped before the budget is charged, so rejected
            // entries cost nothing.
            if (fill == null && stroke == null) continue
            budget -= d.length
            // The gradient end colour is only read when there is a fill for it to blend from.
            val to = if (fill != null) artColour(o.optString("to")) else null
            add(
                ArtShape(
                    d = d, fill = fill, to = to, stroke = stroke,
                    width = o.optDouble("width", 2.0).toFloat().coerceIn(0.5f, 6f),
                    opacity = o.optDouble("opacity", 1.0).toFloat().coerceIn(0f, 1f),
                ),
            )
        }
    }
}

/** Draws a user-supplied [ArtShape] list, scaling the 0–100 vector space to the canvas's smaller side. */
@Composable
fun CustomArtwork(shapes: List<ArtShape>, modifier: Modifier = Modifier, size: Dp = 58.dp) {
    // Compile each `d` string once; a malformed path is dropped rather than throwing.
    val precompiled = remember(shapes) {
        // Compiled paths are kept with their shapes and rebuilt only when the shapes list changes.
        shapes.mapNotNull { shape ->
            runCatching { PathParser().parsePathString(shape.d).toPath() }.getOrNull()?.let { shape to it }
        }
    }
    Canvas(modifier.size(size)) {
        // k maps the 0–100 space onto the canvas's smaller side. For example, a 116-pixel canvas
        // gives k = 1.16.
        val k = this.size.minDimension / 100f
        // Scaling about the origin keeps (0, 0) at the top-left, and stroke widths scale too, so a
        // width of 2 becomes 2.32 pixels at k = 1.16.
        scale(k, pivot = Offset.Zero) {
            for ((shape, path) in precompiled) {
                if (shape.fill != null) {
                    val to = shape.to
                    if (to != null) {
                        // The bounds are in the unscaled 0–100 space, matching the scaled drawing
                        // scope, so the gradient spans exactly the shape's own height.
                        val b = path.getBounds()
                        drawPath(path, Brush.verticalGradient(listOf(shape.fill, to), b.top, b.bottom), shape.opacity)
                    } else {
                        drawPath(path, shape.fill, shape.opacity)
                    }
                }
                // The stroke is drawn after the fill so the outline lies on top, with opacity
                // applied to each separately.
                if (shape.stroke != null) {
                    // Round joins/caps so a tight drawn turn or node reads smooth, not notched.
                    drawPath(
                        path, shape.stroke, shape.opacity,
                        style = Stroke(shape.width, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        }
    }
}
