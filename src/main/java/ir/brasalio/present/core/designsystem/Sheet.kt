/*
 * Shows a bottom sheet inside a full-screen dialog, with a fading scrim, a sliding panel and a
 * frosted-glass background. A page draws through recordBackdrop into a GraphicsLayer. PresentSheet
 * reads that layer from LocalBackdrop and passes it to sheetGlass, which blurs the part of it that
 * lies under the sheet. Scrim taps, back requests and content calling LocalSheetClose all go
 * through one close lambda. That lambda plays the exit animation and calls onDismiss at most once.
 */
package ir.brasalio.present.core.designsystem

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import kotlin.math.ceil

/** Overshooting `cubic-bezier(0.22, 1.15, 0.36, 1)` curve for the sheet slide. */
private val SheetEasing =
    CubicBezierEasing(0.22f, 1.15f, 0.36f, 1f)

/**
 * Downsample factor for the blur. The backdrop is recorded at 1/4 size, blurred with 1/4 of the
 * radius, then scaled up 4x; a 1080px-wide sheet blurs a 270px-wide layer.
 */
private const val BLUR_DOWN = 4f
/**
 * The scrim fade is shorter than the 600ms slide, so on close it has finished before onDismiss
 * runs.
 */
private const val SCRIM_MS = 350
private const val SHEET_MS = 600
/**
 * The animated scrim alpha multiplies this colour's own alpha, so the scrim's full opacity never
 * exceeds the colour's.
 */
private val Scrim = Color(0x401B144A)

/**
 * Records this node's content into [layer] and then draws the layer, so the
 * recorded content can serve as the blur backdrop of a sheet.
 */
fun Modifier.recordBackdrop(layer: GraphicsLayer): Modifier =
    drawWithContent {
        // record only captures the content, so without the following drawLayer the node would draw
        // nothing on screen.
        layer.record { this@drawWithContent.drawContent() }
        drawLayer(layer)
    }

/** Close action of the enclosing sheet; runs the exit animation before dismissing. */
val LocalSheetClose = staticCompositionLocalOf<() -> Unit> { {} }

/** Layer with the recorded page content that sheets blur behind them. */
val LocalBackdrop =
    staticCompositionLocalOf<GraphicsLayer?> { null }

/**
 * Bottom sheet shown in a full-screen [Dialog]. On open the scrim fades in
 * (0.35s) while the sheet slides up (0.6s, overshooting easing); on close both
 * run in reverse and [onDismiss] is called once the sheet is down. Tapping the
 * scrim closes it.
 */
@Composable
fun PresentSheet(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // slide: sheet position, scrim: scrim alpha; both 0 closed → 1 open.
    val slide = remember { Animatable(0f) }
    // Reverse: scrim out while the sheet drops, then notify.
    val scrim = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The close lambda is remembered once, so it reads onDismiss through this holder to call the
    // latest callback, not the one from the first composition.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    var closing by remember { mutableStateOf(false) }

    // Repeated scrim taps or back requests during the exit are ignored because closing is set
    // before the animation starts and is never reset here.
    val close: () -> Unit = remember {
        {
            if (!closing) {
                closing = true
                // The scrim runs in a child coroutine while the slide is awaited, so
                // currentOnDismiss fires only after the sheet reaches 0.
                scope.launch {
                    // Reverse: scrim out while the sheet drops, then notify.
                    launch { scrim.animateTo(0f, tween(SCRIM_MS, easing = CssEase)) }
                    slide.animateTo(0f, tween(SHEET_MS, easing = SheetEasing))
                    currentOnDismiss()
                }
            }
        }
    }

    // Open: fade the scrim in while the sheet rises.
    LaunchedEffect(Unit) {
        // If close runs while this is still animating, its animateTo on the same Animatable
        // cancels this one and reverses from the current value.
        launch { scrim.animateTo(1f, tween(SCRIM_MS, easing = CssEase)) }
        slide.animateTo(1f, tween(SHEET_MS, easing = SheetEasing))
    }
    val backdrop = LocalBackdrop.current
    val dark = LocalPresentDark.current
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        EdgeToEdgeWindow(true)
        // Let the sheet content close the sheet with its exit animation.
        CompositionLocalProvider(LocalSheetClose provides close) {
        // Supplies maxHeight so the sheet can be capped at 82% of the dialog; an 800dp window
        // allows at most 656dp.
        BoxWithConstraints(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .testTag("sheet-scrim")
                .graphicsLayer {
                    // Reading scrim.value inside the layer block updates alpha at draw time,
                    // without recomposing on every frame.
                    alpha = scrim.value
                }
                .background(Scrim)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = close,
                ),
        )

        // A plain array, not state: writing it in onPlaced never triggers recomposition, and
        // sheetGlass reads it while drawing.
        val sheetTopInWindow = remember { floatArrayOf(0f) }
        // onPlaced comes before graphicsLayer, so the recorded top excludes the slide translation.
        // The sampling lambda adds the same offset, (1 - slide) * height * 1.05; for example,
        // slide 0.5 and a 600px sheet give 315px.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.82f)
                // The sheet's placed top in the window; the backdrop is sampled
                // from there so the blur lines up with the sheet edge.
                .onPlaced { sheetTopInWindow[0] = it.positionInWindow().y }
                .graphicsLayer {
                    // Slide up from 105% of the sheet height to its resting place.
                    translationY = (1f - slide.value) * size.height * 1.05f
                }
                .sheetGlass(backdrop, dark) { sheetHeight ->
                    sheetTopInWindow[0] + (1f - slide.value) * sheetHeight * 1.05f
                }
                .pointerInput(Unit) { detectTapGestures(onTap = {}) } // block scrim taps
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(
                        WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal,
                    ),
                )
                .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 26.dp),
            content = content,
        )
        }
        }
    }
}

/**
 * Glass background for the sheet: a blurred copy of [backdrop] behind the panel
 * tinted with the page color, a white diagonal sheen, a thin white outline and
 * a shadow band above the top edge.
 * Below API 31 (or without a backdrop) the page color is drawn opaque instead
 * of the blur.
 */
@Composable
private fun Modifier.sheetGlass(
    backdrop: GraphicsLayer?,
    dark: Boolean,
    sampleTopPx: (sheetHeightPx: Float) -> Float,
): Modifier {
    // Holds the downscaled, blurred copy of the backdrop, re-recorded on every draw.
    val blurLayer = rememberGraphicsLayer()
    val colors = presentPageColors(dark)
    val shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp)
    // The drawing lambda is rebuilt only when a key changes. sampleTopPx is a new lambda on each
    // PresentSheet recomposition, so it is rebuilt then.
    val drawGlass = remember<DrawScope.() -> Unit>(dark, shape, backdrop, blurLayer, sampleTopPx, colors) {
        {
            val radius = 18.dp.toPx()
            // The shadow starts 50dp above the node, outside its bounds, and runs 20dp into the
            // sheet, where the glass fill covers it.
            val band = 50.dp.toPx()
            // Shadow band above the sheet's top edge.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Transparent,
                    1f to Color(0x2614144B),
                    startY = -band,
                    endY = 20.dp.toPx(),
                ),
                topLeft = Offset(0f, -band),
                size = Size(size.width, band + 20.dp.toPx()),
            )

            // One path built from the rounded-top outline serves as both the clip for the fill and
            // the shape of the outline stroke.
            val sheet = Path()
            sheet.addOutline(shape.createOutline(size, layoutDirection, this))
            // Blur the backdrop at quarter resolution, then scale it back up.
            clipPath(sheet, ClipOp.Intersect) {
                // BlurEffect needs API 31 RenderEffect support. Without it, or without a backdrop,
                // the opaque page colour is drawn instead.
                if (backdrop != null && Build.VERSION.SDK_INT >= 31) {
                    // Rounding up and the minimum of 1 prevent a zero-sized layer; a 1081px width
                    // gives 271.
                    val lw = ceil(size.width / BLUR_DOWN).toInt().coerceAtLeast(1)
                    val lh = ceil(size.height / BLUR_DOWN).toInt().coerceAtLeast(1)
                    blurLayer.renderEffect = BlurEffect(
                        radius / BLUR_DOWN, radius / BLUR_DOWN,
                        TileMode.Clamp,
                    )
                    // Sampling from the sheet's drawn top keeps the blurred backdrop aligned with
                    // the page behind the panel while it slides.
                    val sourceTop = sampleTopPx(size.height)
                    blurLayer.record(IntSize(lw, lh)) {
                        // The translate is nested inside the scale, so sourceTop is applied in
                        // full-resolution pixels before everything shrinks by 4.
                        scale(1f / BLUR_DOWN, Offset.Zero) {
                            translate(0f, -sourceTop) { drawLayer(backdrop) }
                        }
                    }
                    // Scaling back by 4 covers the sheet; any overflow from the rounding up is
                    // trimmed by the clip.
                    scale(BLUR_DOWN, Offset.Zero) { drawLayer(blurLayer) }
                    // A translucent page-colour tint over the blur, more opaque in dark mode.
                    drawRect(color = colors[1].copy(alpha = if (dark) 0.86f else 0.7f))
                } else {
                    drawRect(colors[1])
                }
                val tint = Color.White
                // The white sheen runs diagonally from the top-left corner to 36% of the width at
                // the bottom, much fainter in dark mode.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            tint.copy(alpha = if (dark) 0.14f else 0.80f),
                            tint.copy(alpha = if (dark) 0.06f else 0.55f),
                        ),
                        start = Offset.Zero,
                        end = Offset(size.width * 0.36f, size.height),
                    ),
                )
            }
            // The outline is stroked outside the clip, so the full 1dp line is centred on the
            // sheet edge rather than half cut off.
            drawPath(
                path = sheet,
                color = Color.White.copy(alpha = if (dark) 0.21f else 0.95f),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
    // drawBehind puts the glass under the sheet's content, including its padding area.
    return this.drawBehind(drawGlass)
}
