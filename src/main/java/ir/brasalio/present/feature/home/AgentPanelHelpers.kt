/*
 * Helpers for a draggable, reorderable panel that read and write the Compose state holders the
 * caller passes in, turn that state into graphics-layer transforms, animate a horizontal swipe
 * back to zero, and expose up and down accessibility actions. The swipe holder is shared: the back
 * launcher writes it each animation frame, and the graphics helper reads it together with the drag
 * and lift values.
 */
package ir.brasalio.present.feature.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds the agent panel's top-level helpers. It covers the state readers and
// writers used by the agent panel, the graphics layer settings, the back swipe launcher and
// the accessibility move actions.

private fun agentPanelDragY(dragY: MutableFloatState): Float = dragY.floatValue

private fun setAgentPanelDragY(dragY: MutableFloatState, value: Float) {
    dragY.floatValue = value
}

private fun agentPanelDragging(dragging: MutableState<Boolean>): Boolean = dragging.value

private fun setAgentPanelDragging(dragging: MutableState<Boolean>, value: Boolean) {
    dragging.value = value
}

private fun agentPanelCanMoveUp(canMoveUp: State<Boolean>): Boolean = canMoveUp.value

private fun agentPanelCanMoveDown(canMoveDown: State<Boolean>): Boolean = canMoveDown.value

private fun agentPanelMove(move: State<(Int) -> Unit>): (Int) -> Unit = move.value

private fun agentPanelLift(lift: State<Float>): Float = lift.value

private fun agentPanelHeightOf(heightOf: State<(Int) -> Int>): (Int) -> Int = heightOf.value

internal fun agentPanelSwipe(swipe: MutableFloatState): Float = swipe.floatValue

internal fun setAgentPanelSwipe(swipe: MutableFloatState, value: Float) {
    swipe.floatValue = value
}

private fun agentPanelOpenMenu(openMenu: State<(Boolean) -> Unit>): (Boolean) -> Unit = openMenu.value

private fun launchAgentPanelBack(
    scope: CoroutineScope,
    swipe: MutableFloatState,
) {
    // Settles the horizontal swipe offset back to rest.
    scope.launch {
        // Animates from the current swipe value to 0 with the default spec, writing every frame
        // into the holder. The coroutine lives in the caller's scope, so cancelling that scope
        // stops the settle midway.
        animate(agentPanelSwipe(swipe), 0f) { value, _ ->
            setAgentPanelSwipe(swipe, value)
        }
    }
}

private fun GraphicsLayerScope.applyAgentPanelGraphics(
    wiggle: Animatable<Float, AnimationVector1D>,
    dragY: MutableFloatState,
    swipe: MutableFloatState,
    lift: State<Float>,
) {
    translationY = agentPanelDragY(dragY)
    // Only 35% of the swipe shows as movement, so a swipe of 100 shifts the panel 35 px.
    translationX = agentPanelSwipe(swipe) * 0.35f
    // The rotation in degrees is half the wiggle value.
    rotationZ = wiggle.value * 0.5f
    // A lifted panel grows slightly and casts a deeper shadow.
    val scale = 1f + agentPanelLift(lift) * 0.02f
    shadowElevation = 18f * agentPanelLift(lift)
    scaleX = scale
    scaleY = scale
}

private fun SemanticsPropertyReceiver.applyAgentPanelSemantics(
    first: Boolean,
    last: Boolean,
    move: State<(Int) -> Unit>,
) {
    // The first panel gets no up action and the last gets no down action, so a panel that is both
    // gets an empty list.
    val actions = mutableListOf<CustomAccessibilityAction>()
    if (!first) {
        actions += CustomAccessibilityAction("انتقال پنل به بالا") {
            // The lambda is read when the action fires, not when semantics are built, so the
            // latest move callback is called.
            agentPanelMove(move)(-1)
            true
        }
    }
    if (!last) {
        actions += CustomAccessibilityAction("انتقال پنل به پایین") {
            agentPanelMove(move)(1)
            true
        }
    }
    customActions = actions
}
