/*
 * Ends a voice-capture popup and draws an animated glow around the screen edges whose depth
 * follows a level value. Three thin entry points all go through one guarded routine that shares
 * the caller's ended and listening state, so the popup ends only once however many ways it is
 * dismissed. The glow blends a four-colour palette on a looping phase.
 */
package ir.brasalio.present

import android.content.Context
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ---- the voice pane ----

// Ends the voice pane once: stops listening, then after a short pause takes
// the captured wav, sends it when asked to, and closes the popup.
internal fun voicePaneEnd(
    scope: CoroutineScope,
    ended: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    capture: VoiceCapture,
    context: Context,
    close: () -> Unit,
    send: Boolean
) {
    // The ended flag is set before the coroutine launches, so a second tap or done event, even
    // during the pause, returns here and the wav is never taken twice.
    if (ended.value) return
    ended.value = true
    listening.value = false
    scope.launch {
        delay(150L)
        val wav = capture.take()
        if (send) {
            NotifyAsk.sendVoice(context, wav)
        }
        // Close runs inside the same coroutine after the take and any send, so the popup stays
        // open through the 150 ms pause.
        close()
    }
}

/**
 * The tap path always sends.
 */
private fun sendFromTap(
    scope: CoroutineScope,
    ended: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    capture: VoiceCapture,
    context: Context,
    close: () -> Unit
) = voicePaneEnd(scope, ended, listening, capture, context, close, send = true)

/**
 * The done path that drops the recording still takes the wav but never sends it.
 */
private fun discardFromDone(
    scope: CoroutineScope,
    ended: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    capture: VoiceCapture,
    context: Context,
    close: () -> Unit
) = voicePaneEnd(scope, ended, listening, capture, context, close, send = false)

private fun sendFromDone(
    scope: CoroutineScope,
    ended: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    capture: VoiceCapture,
    context: Context,
    close: () -> Unit
) = voicePaneEnd(scope, ended, listening, capture, context, close, send = true)

@Composable
internal fun EdgeGlow(level: Float) {
    // The level sets the glow's depth and opacity; the hue of each edge
    // cycles slowly through the palette.
    val depthFraction by animateFloatAsState(
        targetValue = level.coerceIn(0f, 1f),
        animationSpec = tween(140),
        label = "glow"
    )
    // Phase climbs linearly from 0 to 4 every 4 s and then restarts, so each palette step lasts
    // one second.
    val phase by rememberInfiniteTransition(label = "glow-turn")
        .animateFloat(
            initialValue = 0f,
            targetValue = 4f,
            animationSpec = infiniteRepeatable(
                tween(4000, easing = LinearEasing)
            ),
            label = "glow-phase"
        )
    val palette = listOf(
        Color(0xFF4134E2),
        Color(0xFFB04BF0),
        Color(0xFF3CC8F0),
        Color(0xFFF0559A)
    )
    Canvas(Modifier.fillMaxSize()) {
        // At level 0 the band is 14 dp deep at alpha 0.45, and at level 1 it is 94 dp at full
        // alpha; at 0.5 it is 54 dp at 0.725.
        val depth = 14.dp.toPx() + depthFraction * 80.dp.toPx()
        val peak = 0.45f + depthFraction * 0.55f
        // With phase 2.3 and index 3, step is 2, so the colour goes 30% of the way from palette[1]
        // to palette[2]; the modulo keeps every index in range.
        fun color(index: Int): Color {
            val step = phase.toInt()
            val lerped = androidx.compose.ui.graphics.lerp(
                palette[(index + step) % 4],
                palette[(index + step + 1) % 4],
                phase - step.toFloat()
            )
            return lerped.copy(alpha = peak)
        }
        // Each rect covers the whole canvas, but the clamped gradient shows colour only within
        // depth of its edge. The offsets 0, 1, 2 and 3 go to the top, right, bottom and left
        // edges, so the four sides never match.
        drawRect(
            brush = Brush.verticalGradient(
                listOf(color(0), Color.Transparent),
                startY = 0f,
                endY = depth
            )
        )
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color.Transparent, color(2)),
                startY = size.height - depth,
                endY = size.height
            )
        )
        drawRect(
            brush = Brush.horizontalGradient(
                listOf(color(3), Color.Transparent),
                startX = 0f,
                endX = depth
            )
        )
        drawRect(
            brush = Brush.horizontalGradient(
                listOf(Color.Transparent, color(1)),
                startX = size.width - depth,
                endX = size.width
            )
        )
    }
}
