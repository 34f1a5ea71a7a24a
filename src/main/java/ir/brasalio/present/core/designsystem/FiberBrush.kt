/*
 * Builds an Android shader for each size the brush is drawn at by stacking four layers: the
 * diagonal colour gradient, a radial glow drawn over it, a white sheen drawn over that, and
 * finally the shared fibreTile blended in with OVERLAY so the texture lightens and darkens the
 * colours beneath it.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.ShaderBrush

/**
 * A paper-like brush: a diagonal gradient wash, a soft glow near the top-right,
 * a faint sheen streak, and a tiled fibre texture overlaid on all of it.
 */
class FiberBrush(
    private val colors: List<Color>,
    private val glowColor: Color,
    private val glow: Float,
    private val streak: Float,
) : ShaderBrush() {

    override fun createShader(size: Size): android.graphics.Shader {
        // Sizes are floored at 1 so the gradients never get zero length or radius.
        val w = size.width.coerceAtLeast(1f)
        val h = size.height.coerceAtLeast(1f)
        val base = LinearGradientShader(
            from = Offset.Zero,
            to = Offset(w, h),
            colors = colors,
        )
        // The glow is centred at 80% width and 20% height and fades to transparent at 0.55 of the
        // longer side.
        val core = RadialGradientShader(
            center = Offset(w * 0.8f, h * 0.2f),
            radius = maxOf(w, h) * 0.55f,
            colors = listOf(glowColor.copy(alpha = glow), glowColor.copy(alpha = 0f)),
        )
        val sheen = LinearGradientShader(
            from = Offset(0f, h * 0.3f),
            to = Offset(w * 0.8f, 0f),
            colors = listOf(Color.White.copy(alpha = 0f), Color.White.copy(alpha = streak), Color.White.copy(alpha = 0f)),
        )
        val withCore = android.graphics.ComposeShader(base, core, android.graphics.PorterDuff.Mode.SRC_OVER)
        val lit = android.graphics.ComposeShader(withCore, sheen, android.graphics.PorterDuff.Mode.SRC_OVER)
        // The 256-pixel tile repeats in both directions regardless of brush size.
        val grain = android.graphics.BitmapShader(fibreTile, android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT)
        return android.graphics.ComposeShader(lit, grain, android.graphics.PorterDuff.Mode.OVERLAY)
    }

    /** Equality considers the gradient colours, the glow colour and strength, and the sheen. */
    override fun equals(other: Any?) = other is FiberBrush && other.colors == colors && other.glowColor == glowColor &&
        other.glow == glow && other.streak == streak
    /**
     * Hashes only the colours, which keeps it consistent with equals.
     */
    override fun hashCode() = colors.hashCode()
}
