/*
 * Fades or blurs content at its top and bottom edges for scrolling pages and boxes. The scrollFade
 * modifiers turn a scroll state into pixel amounts hidden above and below, and fadeEdges masks the
 * content by those amounts. EdgeBlurBox records its content into a shared graphics layer each
 * frame. Each BlurStrip then redraws that layer's edge region at quarter size, blurred in two
 * passes, with a tinted curtain on top. On API levels below 31, only the curtain is drawn.
 */
package ir.brasalio.present.core.designsystem

import android.os.Build
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/**
 * Shrinking the buffer cuts the pixels the blur must process. Blur radii are divided by this
 * value, so the blur looks about the requested size once the buffer is scaled back up.
 */
private const val DOWN = 4f // blur runs on a 1/this-size buffer

/**
 * Top/bottom insets of the current page, provided down the composition tree.
 */
val LocalPageInsets: ProvidableCompositionLocal<PageInsets> = staticCompositionLocalOf { PageInsets() }

/** Fades the scrolled content out at the top/bottom edges while there is content hidden beyond them. */
fun Modifier.scrollFade(state: ScrollState): Modifier = fadeEdges(
    hiddenTop = { state.value.toFloat() },
    hiddenBottom = { (state.maxValue - state.value).toFloat() },
)

/**
 * Variant keyed by a [LazyListState].
 * The top fades by the scroll offset of the first item (fully once it is past the first item),
 * the bottom fades fully while the list can still scroll forward.
 */
fun Modifier.scrollFade(state: LazyListState): Modifier = fadeEdges(
    hiddenTop = { if (state.firstVisibleItemIndex > 0) Float.MAX_VALUE else state.firstVisibleItemScrollOffset.toFloat() },
    hiddenBottom = { if (state.canScrollForward) Float.MAX_VALUE else 0f },
)

/**
 * Fades out the top/bottom of the modified content:
 * `hiddenTop` = pixels scrolled out above (0 at rest → no fade there) and `hiddenBottom` = pixels
 * still hidden below (0 at rest). Each fade grows with the hidden amount up to a fixed maximum height.
 */
private fun Modifier.fadeEdges(
    hiddenTop: () -> Float,
    hiddenBottom: () -> Float,
): Modifier = graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // The content is drawn into the offscreen layer first, so the DstIn gradient below only
        // removes alpha from this content and not from whatever sits behind it.
        drawContent()
        val max = 28.dp.toPx() // maximum fade height
        val h = size.height
        // The hidden amount is clamped to the maximum fade height and then turned into a fraction
        // of the height. For example, 10px hidden on a 200px-tall element gives 0.05, so the top
        // 10px fade.
        val top = (hiddenTop().coerceIn(0f, max) / h)
        val bottom = (hiddenBottom().coerceIn(0f, max) / h)
        // When nothing is hidden at either edge, no mask is drawn and the content shows unchanged.
        if (top > 0f || bottom > 0f) {
            // An edge with a zero fraction starts with black, which keeps it fully opaque instead
            // of leaving a hard transparent line.
            drawRect(
                Brush.verticalGradient(
                    0f to if (top > 0f) Color.Transparent else Color.Black,
                    top to Color.Black,
                    1f - bottom to Color.Black,
                    1f to if (bottom > 0f) Color.Transparent else Color.Black,
                ),
                blendMode = BlendMode.DstIn // DstIn: keeps the content where the gradient is opaque
            )
        }
    }

/**
 * A box that draws progressive blur strips of its content at the [top] and [bottom] edges.
 * The blur runs on a downscaled buffer that is then scaled back up.
 */
@Composable
fun EdgeBlurBox(
    modifier: Modifier = Modifier,
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
    background: Brush? = null,   // drawn behind the content inside the blur strips
    topTint: Color = Color.Transparent, // tint of the curtain over the top strip
    bottomTint: Color = Color.Transparent,
    content: @Composable BoxScope.() -> Unit,
) {
    // This layer is shared with both strips. It is re-recorded on every draw of the content box,
    // so the strips always blur the current frame.
    val source = rememberGraphicsLayer()
    Box(modifier) {
        // The content box is declared before the strips, so it draws first. That fills the source
        // layer before the strips read it.
        Box(Modifier
            .fillMaxSize()
            .drawWithContent {
                source.record { this@drawWithContent.drawContent() }
                drawLayer(source)
            }) { content() }

        // A strip is only composed for a positive height. It is pinned to its edge, so its local
        // coordinates start at that edge.
        if (top > 0.dp) BlurStrip(source, background, fromTop = true,  tint = topTint, Modifier.align(Alignment.TopCenter).fillMaxWidth().height(top))
        if (bottom > 0.dp) BlurStrip(source, background, fromTop = false, tint = bottomTint, Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(bottom))
    }
}

/**
 * Draws one edge strip by rendering the source once for each entry in stack. Each pass has its own
 * blur radius and edge ramp. The passes are stacked so the blur grows stronger toward the outer
 * edge.
 */
@Composable
private fun BlurStrip(source: GraphicsLayer, background: Brush?, fromTop: Boolean, tint: Color, modifier: Modifier) {
    // There is one layer per stack entry, matched by index, so the list must be as long as stack.
    val layers = listOf(rememberGraphicsLayer(), rememberGraphicsLayer())
    Spacer(modifier.drawBehind {
        val h = size.height
        // BlurEffect needs RenderEffect, which Android offers from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            // Offset so that the part of the source under this strip lands in the buffer.
            val dy = if (fromTop) 0f else h - source.size.height
            // The buffer is the strip size divided by DOWN and rounded up, with at least one pixel
            // per side. For example, a 1080×60 strip gives a 270×15 buffer.
            val small = IntSize(
                ceil(size.width / DOWN).toInt().coerceAtLeast(1),
                ceil(h / DOWN).toInt().coerceAtLeast(1),
            )
            stack.forEachIndexed { i, (blur, stops) ->
                val l = layers[i]
                // For example, 10.dp at density 3 is 30px, so r is 7.5 in the quarter-size buffer.
                val r = blur.toPx() / DOWN
                l.renderEffect = BlurEffect(r, r, TileMode.Clamp) // Clamp: edge pixels are repeated instead of fading to transparent
                l.record(small) {
                    // draw the source (over the optional background) at 1/DOWN scale,
                    // then mask it with the ramp; the layer is scaled back up below.
                    withTransform({ scale(1f / DOWN, 1f / DOWN, Offset.Zero); translate(0f, dy) }) {
                        // The background fills the whole source area behind the content, so
                        // transparent parts of the content blur against it rather than against
                        // nothing.
                        background?.let { drawRect(it, size = Size(source.size.width.toFloat(), source.size.height.toFloat())) }
                        drawLayer(source)
                    }
                    // The ramp spans the buffer's own height because it is drawn outside the scale
                    // transform.
                    drawRect(blurMask(h, fromTop, stops, small.height.toFloat()), blendMode = BlendMode.DstIn)
                }
                // Scaling by DOWN stretches the buffer back over the full strip. Each pass is
                // drawn over the previous one.
                withTransform({ scale(DOWN, DOWN, Offset.Zero) }) { drawLayer(l) }
            }
        }
        // Tinted curtain over the blur, strongest at the outer edge, scaled by the tint's own alpha
        // so a transparent tint draws none; below API 31 this is all that is drawn.
        drawRect(if (fromTop) blurMask(h, fromTop, arrayOf(0f to tint.copy(tint.alpha * 0.8f), 0.5f to tint.copy(tint.alpha * 0.38f), 1f to Color.Transparent))
                 else blurMask(h, fromTop, arrayOf(0f to tint.copy(tint.alpha * 0.75f), 1f to Color.Transparent)))
    })
}

/** Vertical gradient of [stops] running from the strip's outer edge over [height]. */
private fun blurMask(h: Float, fromTop: Boolean, stops: Array<Pair<Float, Color>>, height: Float = h): Brush =
    if (fromTop) Brush.verticalGradient(*stops, startY = 0f, endY = height)
    else Brush.verticalGradient(*stops, startY = height, endY = 0f)


// Two blur passes of different radius, each masked by its own alpha ramp from the outer edge
private val stack: List<Pair<Dp, Array<Pair<Float, Color>>>> = listOf(
    4.dp to arrayOf(0f to Color.Black, 0.2f to Color.Black, 0.7f to Color.Transparent),
    10.dp to arrayOf(0f to Color.Black, 0.45f to Color.Transparent),
)
