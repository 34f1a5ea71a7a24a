/*
 * Renders one home-screen panel as a card that can be swiped sideways to ask for its action sheet,
 * or long-pressed and dragged vertically to reorder it, with the same up/down moves offered as
 * accessibility actions. Drag state lives in remembered floats keyed by panel id: the pointer
 * handlers write them, the graphics layer reads them every frame, and effects keyed on dragging
 * settle the offset and run the wiggle. Reordering goes out through onMove with -1 or 1, and the
 * card's measured height goes out through onHeight. Neighbour heights come back in through
 * neighbourHeight to set the swap thresholds. The menu sheet shows only while menuOpen is true,
 * and each action closes it through onMenu(false) before running.
 */
package ir.brasalio.present.feature.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentSheet
import ir.brasalio.present.core.designsystem.animatePlacement
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The caller owns menuOpen: the card only requests changes through onMenu, so the sheet stays as
 * it is until the parent changes the flag. neighbourHeight(-1) and neighbourHeight(1) give the
 * pixel heights of the panels above and below; with the default, which always returns null, no
 * drag ever swaps.
 */
@Composable
fun AgentPanel(
    panel: HomePanel,
    live: PanelLive,
    first: Boolean,
    last: Boolean,
    onEdit: (() -> Unit)?,
    onMove: (Int) -> Unit,
    onDelete: () -> Unit,
    onArt: (() -> Unit)? = null,
    menuOpen: Boolean,
    onMenu: (Boolean) -> Unit,
    neighbourHeight: (Int) -> Int? = { null },
    onHeight: (Int) -> Unit = {},
) {
    // art and the emoji tint are recomputed only when panel changes, not on every recomposition.
    val art = remember(panel) { panelArt(panel) }
    val emojiTint =
        remember(panel) {
            // If panel.accent is not a key of panelAccents, the "blue" entry is used instead;
            // getValue throws if "blue" is missing too.
            emojiAccent(
                panelEmoji(panel),
                panel.accent,
                panelAccents[panel.accent] ?: panelAccents.getValue("blue"),
            )
        }
    val accent = topicAccent(art, emojiTint)
    val colors = MaterialTheme.colorScheme
    val muted = colors.onSurfaceVariant
    // Vertical offset in pixels from the card's slot, keyed on panel.id so a different panel shown
    // here starts at zero.
    var dragY by remember(panel.id) { mutableFloatStateOf(0f) }
    var dragging by remember(panel.id) { mutableStateOf(false) }
    // The pointerInput blocks restart only when panel.id changes, so they read first, last and
    // onMove through these holders to see current values rather than the ones captured when the
    // gesture began.
    val canMoveUp by rememberUpdatedState(!first)
    val canMoveDown by rememberUpdatedState(!last)
    val move by rememberUpdatedState(onMove)
    // lift eases between 0 and 1 as dragging flips, and every hover effect in the graphics layer
    // is scaled by it.
    val lift by animateFloatAsState(
        if (dragging) 1f else 0f,
        spring(0.82f, 260f),
        label = "panelLift",
    )
    // Once released, settle the card back onto its slot.
    LaunchedEffect(dragging) {
        // On release, animates whatever offset remains to zero, writing each frame into dragY; a
        // new drag cancels this effect and carries on from the current offset.
        if (!dragging && dragY != 0f) {
            animate(dragY, 0f, animationSpec = spring(0.9f, 220f)) { v, _ -> dragY = v }
        }
    }
    val wiggle = remember { Animatable(0f) }
    // Rock back and forth for as long as the card is held.
    LaunchedEffect(dragging) {
        if (dragging) {
            // This loop has no exit of its own; it ends when dragging changes and the effect's
            // coroutine is cancelled, and the rerun then eases wiggle back to 0.
            while (true) {
                wiggle.animateTo(1f, tween(260, easing = FastOutSlowInEasing))
                wiggle.animateTo(-1f, tween(260, easing = FastOutSlowInEasing))
            }
        } else {
            wiggle.animateTo(0f, tween(220))
        }
    }
    val heightOf by rememberUpdatedState(neighbourHeight)
    // Horizontal offset in pixels, kept within 1.6 times the open threshold either way.
    var swipe by remember(panel.id) { mutableFloatStateOf(0f) }
    val haptic = LocalHapticFeedback.current
    val openMenu by rememberUpdatedState(onMenu)
    val scope = rememberCoroutineScope()
    // Gesture callbacks cannot suspend, so the return-to-rest animation runs in a coroutine
    // launched from the composition's scope.
    val back: () -> Unit = {
        scope.launch {
            animate(swipe, 0f) { v, _ -> swipe = v }
        }
    }

    PanelCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("home-panel-${panel.id}")
                // Report our measured height up so a move can read the
                // neighbour's real height before the layout shifts.
                .onSizeChanged { onHeight(it.height) }
                // Animate placement changes, except while this card is being dragged.
                .animatePlacement(!dragging)
                // Float above neighbours while it's being handled.
                .zIndex(if (dragging) 1f else 0f)
                // Bobble while in move mode (hover + slight tilt about the
                // card centre) and drift with the drag under the finger.
                .graphicsLayer {
                    // Tilt, scale, shadow, clip and shape are set only while lift is above 0, so a
                    // card at rest draws plainly. With wiggle at 1 the card turns 1.1 degrees and
                    // shifts 1.1 × density × 1.5 px sideways, about 4.95 px at density 3.
                    val hover = lift
                    if (hover > 0f) {
                        val tilt = wiggle.value * 1.1f
                        rotationZ = tilt
                        rotationX = 1.2f * hover
                        cameraDistance = 14f * density
                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                        translationX = abs(tilt) * density * 1.5f
                        scaleY = 1f + 0.018f * hover
                        scaleX = 1f + 0.018f * hover
                        // At full lift the card sits 8dp lower and is 1.8% larger on both axes.
                        translationY = 8.dp.toPx() * hover
                        shadowElevation = 44f * hover
                        spotShadowColor = Color.Black.copy(alpha = 0.65f)
                        ambientShadowColor = Color.Black.copy(alpha = 0.45f)
                        clip = true
                        // The corner radius grows from 0 to 24dp as the lift rises.
                        shape = RoundedCornerShape(24.dp * hover)
                    }
                    // Added rather than assigned, so the finger offset stacks on top of the hover
                    // translation.
                    translationY += dragY
                    // The card follows the horizontal swipe.
                    translationX += swipe
                }
            // Swipe the card sideways; released far enough, it opens the
            // menu, and in any case it springs back to rest.
            .pointerInput(panel.id) {
                // Threshold is 84dp, so the swipe is clamped to ±134.4dp.
                val open = 84.dp.toPx()
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (abs(swipe) >= open) {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            openMenu(true)
                        }
                        back()
                    },
                    onDragCancel = { back() },
                    onHorizontalDrag = { change, dx ->
                        change.consume()
                        swipe = (swipe + dx).coerceIn(-1.6f * open, 1.6f * open)
                    },
                )
            }
            // Long-press-then-drag reorders the panel.
            .pointerInput(panel.id) {
                // Extra pixels folded into the offset after each swap.
                val spring = 24.dp.toPx()
                // Swap only once the card has crossed well past its
                // neighbour — otherwise the two trade places every frame
                // around the midpoint and the list flickers.
                val dead = 24.dp.toPx()
                detectDragGesturesAfterLongPress(
                    onDragStart = { dragging = true },
                    onDragEnd = { dragging = false },
                    onDragCancel = { dragging = false },
                    onDrag = { change, amount ->
                        change.consume()
                        dragY += amount.y
                        val up = heightOf(-1)?.toFloat() ?: 0f
                        val down = heightOf(1)?.toFloat() ?: 0f
                        // The distance to the neighbour's *middle*, plus a dead
                        // zone on top: the card only takes its place once it is
                        // properly over it, which is what keeps a swap from
                        // bouncing back.
                        if (canMoveUp && up > 0f && dragY <= -(up / 2 + dead)) {
                            move(-1)
                            // After the swap the offset is measured from the new
                            // slot, so shift it by the neighbour's height.
                            dragY += up + spring
                        } else if (canMoveDown && down > 0f && dragY >= down / 2 + dead) {
                            move(1)
                            dragY -= down + spring
                        }
                    },
                )
            }
            // Moving up and down is also offered as accessibility actions.
            .semantics {
                // The list is rebuilt from the current first and last flags, so the top panel gets
                // no move-up action and the bottom one no move-down action; each action returns
                // true to report it was handled.
                customActions = buildList {
                    if (!first) {
                        add(
                            CustomAccessibilityAction("انتقال به بالا") {
                                move(-1)
                                true
                            }
                        )
                    }
                    if (!last) {
                        add(
                            CustomAccessibilityAction("انتقال به پایین") {
                                move(1)
                                true
                            }
                        )
                    }
                }
            }
            .border(0.8.dp, accent.copy(alpha = 0.14f), RoundedCornerShape(28.dp)),
        accent = accent,
    ) {
        // The card body: title row with artwork and menu, the blocks, the refresh footer.
        AgentPanelContent(panel, colors, onMenu, onArt, art, accent, live, muted)
    }

    // The panel's menu sheet: edit, artwork and delete.
    if (menuOpen) {
        // Dismissing asks the parent to close the sheet; it disappears only once menuOpen turns
        // false.
        PresentSheet(onDismiss = { onMenu(false) }) {
            Text(
                panel.title,
                style = MaterialTheme.typography.titleLarge,
            )
            // The edit and artwork entries appear only when their callbacks are given, while
            // delete is always offered.
            if (onEdit != null) {
                androidx.compose.material3.TextButton(
                    onClick = {
                        onMenu(false)
                        onEdit()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("ویرایش", color = MaterialTheme.colorScheme.onSurface) }
            }
            if (onArt != null) {
                androidx.compose.material3.TextButton(
                    onClick = {
                        onMenu(false)
                        onArt()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label depends on whether panel.art is empty.
                    Text(
                        if (panel.art.isEmpty()) {
                            "\u0633\u0627\u062e\u062a\u0646 \u062a\u0635\u0648\u06cc\u0631 \u0627\u062e\u062a\u0635\u0627\u0635\u06cc"
                        } else {
                            "\u06a9\u0634\u06cc\u062f\u0646 \u062a\u0635\u0648\u06cc\u0631 \u062a\u0627\u0632\u0647"
                        }
                    )
                }
            }
            // Delete is drawn in the theme's error colour to set it apart from the other actions.
            androidx.compose.material3.TextButton(
                onClick = {
                    onMenu(false)
                    onDelete()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("\u062d\u0630\u0641 \u067e\u0646\u0644", color = colors.error) }
        }
    }
}
