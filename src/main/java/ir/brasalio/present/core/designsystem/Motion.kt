/*
 * Compose motion helpers: a CSS-style easing, modifiers that animate entry, placement shifts and a
 * shimmer sweep, and a dialog that exposes open/close progress to its content. Each keeps its
 * animation state in remembered Animatables or an infinite transition, so the state survives
 * recomposition. The animated values are read inside graphicsLayer or draw lambdas, which update
 * each frame without recomposing. MotionDialog content must dismiss through the supplied close so
 * the exit animation finishes before onDismiss runs.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * CSS `ease` — `cubic-bezier(.25,.1,.25,1)`.
 */
val CssEase: Easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

/**
 * Entry animation: fades in, rises by [distance] and scales up from [fromScale].
 * Plays once on first composition when [play] is true; otherwise the content
 * stays at its final state.
 */
@Composable
fun Modifier.riseIn(
    play: Boolean,
    duration: Int = 300,
    distance: Dp = 14.dp,
    fromScale: Float = 0.98f,
    easing: Easing = CssEase,
    delayMillis: Int = 0,
): Modifier {
    // Starts hidden only when the animation is going to play
    val progress = remember {
        // remember has no keys, so play is read only on the first composition; changing it later
        // never hides or replays the content.
        Animatable(initialValue = if (play) 0f else 1f)
    }
    // Keyed on Unit, this runs once, so later changes to duration, delay or easing do not affect
    // the running animation.
    LaunchedEffect(Unit) {
        if (play) progress.animateTo(1f, tween(duration, delayMillis, easing))
    }
    return graphicsLayer {
        val p = progress.value
        alpha = p
        // For p = 0.5 with the defaults, the content sits 7dp below its place and scales to 0.98 +
        // 0.02 × 0.5 = 0.99.
        translationY = (1f - p) * distance.toPx()
        scaleX = fromScale + (1f - fromScale) * p
        scaleY = fromScale + (1f - fromScale) * p
    }
}

/**
 * Animates the element from its previous vertical position in the parent to
 * its new one with a spring whenever its placement changes.
 * [enabled]: when false, position changes are applied without the slide.
 */
@Composable
fun Modifier.animatePlacement(enabled: Boolean = true): Modifier {
    val scope = rememberCoroutineScope()
    val slide = remember { Animatable(0f) }
    // Last placed y in the parent; null until the first placement
    var lastY by remember { mutableStateOf<Int?>(null) }
    // The placement callback reads the latest enabled through this state rather than the value
    // from when it was created.
    val animate by rememberUpdatedState(enabled)
    return this
        .onPlaced { coords ->
            val y = coords.positionInParent().y.roundToInt()
            val prev = lastY
            if (prev != null && prev != y && animate) {
                scope.launch {
                    // offset by the jump on top of any running slide, then spring back to 0
                    slide.snapTo(slide.value + (prev - y).toFloat())
                    slide.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 380f))
                }
            }
            // Updated even when sliding is off, so re-enabling it never replays an old jump.
            lastY = y
        }
        .graphicsLayer { translationY = slide.value }
}

/**
 * Shimmer: a diagonal highlight band of [band] swept across the content in a
 * linear 1400ms loop. Returns the modifier unchanged when [enabled] is false.
 */
@Composable
fun Modifier.shimmer(enabled: Boolean, band: Color = Color.White): Modifier {
    // Toggling enabled drops or re-creates the infinite transition, so the sweep restarts from
    // phase 0.
    if (!enabled) return this
    val phase by rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
        ),
        label = "shimmerPhase",
    )
    return this.drawWithContent {
        drawContent()
        val w = size.width
        // band start travels from -0.4w to 1.4w over one cycle
        val xAt = -w * 0.4f + 1.8f * w * phase
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, band.copy(alpha = BAND_ALPHA), Color.Transparent),
                start = Offset(xAt, 0f),
                end = Offset(xAt + BAND_WIDTH * w, size.height * GRADIENT_HEIGHT_FRACTION),
            ),
        )
    }
}

/** Alpha of the band's bright middle stop. */
private const val BAND_ALPHA = 0.38f
/** Horizontal extent of the gradient as a fraction of the width. */
private const val BAND_WIDTH = 0.4f
/** Vertical extent of the gradient as a fraction of the height. */
private const val GRADIENT_HEIGHT_FRACTION = 0.3f

/**
 * Full-screen dialog driving an open/close progress for [content]. Progress
 * animates 0 -> 1 on entry; `close` animates it back to 0 and then calls
 * [onDismiss]. Back presses and outside taps go through `close` as well.
 */
@Composable
fun MotionDialog(onDismiss: () -> Unit, duration: Int, content: @Composable (progress: () -> Float, close: () -> Unit) -> Unit) {
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val dismiss by rememberUpdatedState(onDismiss)
    var closing by remember { mutableStateOf(false) }
    // Remembered without keys, so this lambda keeps the first duration and scope for the dialog's
    // lifetime.
    val close: () -> Unit = remember {
        {
            // only the first close runs the exit animation
            if (!closing) {
                closing = true
                scope.launch {
                    progress.animateTo(0f, animationSpec = tween(duration, easing = PresentTokens.segmentEasing))
                    // Runs only after the exit animation completes, and calls the latest
                    // onDismiss.
                    dismiss()
                }
            }
        }
    }
    // If close runs while this is still playing, its animateTo(0f) cancels the entry and reverses
    // from the current value.
    LaunchedEffect(Unit) { progress.animateTo(1f, animationSpec = tween(duration, easing = PresentTokens.segmentEasing)) }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        EdgeToEdgeWindow(true)
        // Progress is passed as a lambda so content can defer the read to layout or draw.
        content({ progress.value }, close)
    }
}
