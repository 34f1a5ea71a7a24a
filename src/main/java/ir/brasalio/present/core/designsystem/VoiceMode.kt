/*
 * Draws two animated voice visuals: a rainbow sweep brush whose rotation comes from an endlessly
 * spinning angle, and a centred bar waveform. A rotating glow is built by passing the angle from
 * rememberGlowAngle into conicBrush on each recomposition. VoiceWave runs a per-frame loop that
 * eases a shared FloatArray of bar heights towards targets. It bumps a frame state so its Canvas
 * redraws from that array.
 */
package ir.brasalio.present.core.designsystem

import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.SweepGradient
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

/**
 * The frame loop and the canvas both iterate this count, and each bar's slot is the width divided
 * by it.
 */
private const val BARS = 34

/**
 * The first and last stops are the same colour, so the sweep has no visible seam where 360° meets
 * 0°.
 */
private val glowColors = listOf(
    Color(0xFFFF3B5C), Color(0xFFFF9F1C), Color(0xFFFFE14D), Color(0xFF2EE59D),
    Color(0xFF2EC4FF), Color(0xFF3A6BFF), Color(0xFFA855F7), Color(0xFFFF3B5C),
)
private val waveColors = listOf(
    Color(0xFFFF4D6D), Color(0xFFFF9F1C), Color(0xFF2EC4B6), Color(0xFF3A86FF), Color(0xFF8B5CF6),
)

/**
 * Conic colour sweep rotated by [degrees] around the centre of the drawn area.
 */
fun conicBrush(degrees: Float): Brush = object : ShaderBrush() {
    // With null positions the colours are spaced evenly around the centre of the size being drawn.
    override fun createShader(size: Size): Shader = SweepGradient(
        size.width / 2f,
        size.height / 2f,
        glowColors.map { it.toArgb() }.toIntArray(),
        null,
    ).apply {
        val m = Matrix()
        // Rotating about the same centre turns the sweep in place rather than shifting it.
        m.setRotate(degrees, size.width / 2f, size.height / 2f)
        setLocalMatrix(m)
    }
}

@Composable
fun rememberGlowAngle(): Float {
    val transition = rememberInfiniteTransition(label = "voice glow")
    // Runs linearly from 0 to 360 over 3.2 s and restarts; since 0° and 360° look identical, the
    // wrap shows no jump.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(3200, easing = LinearEasing)),
        label = "voice glow angle",
    )
    return angle
}

/**
 * Multi-coloured bar waveform: bar heights are eased towards a target on every frame
 * (energy ⊙ position-in-line ⊙ per-bar wobble), using the real level when [level] provides one
 * and a gentle simulated breathing when it doesn't.
 */
@Composable
fun VoiceWave(
    level: () -> Float?,
    onLevel: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Heights from 0 to 1 survive recomposition but are changed in place, which Compose cannot
    // observe, so the frame state below triggers redraws.
    val bars = remember { FloatArray(BARS) }
    var frame by remember { mutableFloatStateOf(0f) }
    // The running loop reads the newest lambdas the caller passed.
    val liveLevel by rememberUpdatedState(level)
    val liveOnLevel by rememberUpdatedState(onLevel)
    LaunchedEffect(Unit) {
        // The first frame's time is the baseline, so t starts near zero.
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { now ->
                val t = (now - start) / 1_000_000_000f
                val real = liveLevel()
                // The simulated energy stays between 0.06 and 0.50 around 0.28.
                val energy = real ?: (0.28f + 0.22f * sin(1.3f * t) * sin(2.7f * t))
                for (i in 0 until BARS) {
                    // 1 at the middle, falling to about 0.03 at either end (i = 0 gives 1 −
                    // 16.5/17).
                    val posWeight = 1f - (abs(i - (BARS - 1) / 2f) / (BARS / 2f))
                    val wobble = 0.55f + 0.45f * sin(6.3f * t + i * 0.8f)
                    // A real level is boosted by 1.6, then clamped; energy 0.5 at the centre with
                    // wobble 1 gives 0.8.
                    val target = (energy * posWeight * wobble * (if (real != null) 1.6f else 1f))
                        .coerceIn(0.04f, 1f)
                    // Rises fast and falls slowly: at 0.2 with target 0.8 a bar moves to 0.56.
                    bars[i] += (target - bars[i]) * if (target > bars[i]) 0.6f else 0.16f
                }
                liveOnLevel(energy)
                frame = t
            }
        }
    }
    Canvas(modifier) {
        // Reading the frame state makes the canvas redraw on every frame.
        @Suppress("UNUSED_VARIABLE") val f = frame
        val slot = size.width / BARS
        // Bars are 46% of their slot but never narrower than 2.5 dp.
        val barW = max(2.5f * density, slot * 0.46f)
        val brush = Brush.horizontalGradient(waveColors)
        for (i in 0 until BARS) {
            // Leaves a 4 dp margin and keeps at least a 3 dp bar even when silent.
            val h = max(3f * density, bars[i] * (size.height - 4f * density))
            drawRoundRect(
                brush = brush,
                topLeft = Offset(i * slot + (slot - barW) / 2, (size.height - h) / 2),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2),
            )
        }
    }
}
