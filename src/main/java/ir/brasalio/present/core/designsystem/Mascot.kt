/*
 * Draws the mascot as a VoiceOrb inside a slightly larger touch box and turns taps, long presses
 * and drags into gaze, pokes and haptic ticks. One remembered MascotTouch is shared: gesture
 * handlers write its gaze and petting fields or call poke, and VoiceOrb receives it to react. A
 * press sets gaze first, and the drag detector then takes over gaze until the finger lifts or the
 * drag is cancelled.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * CUPI's appearance: a [VoiceOrb] that answers touch.
 *
 * [onTap] runs after a tap pokes the body; [onLongPress] runs on a long press.
 * Dragging across the body strokes it, turning its gaze toward the finger.
 * [level] is handed to the [VoiceOrb] unchanged.
 */
@Composable
fun CupiMascot(
    state: OrbState,
    modifier: Modifier = Modifier,
    diameter: Dp = 40.dp,
    level: () -> Float? = { null },
    onLongPress: () -> Unit = {},
    onTap: () -> Unit = {},
) {
    // Kept across recompositions so gesture handlers and the orb always share the same touch
    // object.
    val touch = remember { MascotTouch() }
    val haptic = LocalHapticFeedback.current
    // Both pointerInput blocks are keyed on Unit and never restart, so reading through these
    // states makes them call the newest callbacks.
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnTap by rememberUpdatedState(onTap)
    // Holds the nanoTime of the last stroke tick; starting at zero makes the first drag move
    // always tick.
    var lastStroke = 0L

    /** Touch, expressed as the [VoiceOrb]'s language: where it is, in [-1,1]². */
    fun norm(p: Offset, w: Int, h: Int): Offset =
        Offset(((p.x - w / 2f) / (w / 2f)).coerceIn(-1f, 1f),
               ((p.y - h / 2f) / (h / 2f)).coerceIn(-1f, 1f))

    // norm maps positions in this box to [-1,1]; with width 100, x=75 gives (75-50)/50 = 0.5 and
    // x=0 gives -1.
    Box(
        modifier = modifier
            .size(diameter + 4.dp) // room for the touched body's deflection
            .semantics(mergeDescendants = true) {
                contentDescription = "Cupi"
                role = Role.Button
                // The accessibility click only pokes, with no haptic and no onTap call; the long
                // click calls the settings callback.
                onClick(label = "نوازش") { touch.poke(); true }
                onLongClick(label = "تنظیمات") { currentOnLongPress(); true }
            }
            .pointerInput(Unit) {
                // On release, gaze is cleared only if no drag is petting, because a drag clears
                // gaze itself when it ends or is cancelled.
                detectTapGestures(
                    onPress = { p ->
                        // The body looks toward where it was touched until released.
                        touch.gaze = norm(p, size.width, size.height)
                        tryAwaitRelease()
                        if (!touch.petting) touch.gaze = null
                    },
                    onTap = {
                        touch.poke()
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        currentOnTap()
                    },
                    onLongPress = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        currentOnLongPress()
                    },
                )
            }
            .pointerInput(Unit) {
                // The stroke: the gaze follows the finger, answered by a light
                // haptic tick at a limited rate rather than on every move.
                detectDragGestures(
                    onDragStart = { touch.petting = true },
                    onDragEnd = {
                        touch.petting = false
                        touch.gaze = null
                    },
                    onDragCancel = {
                        touch.petting = false
                        touch.gaze = null
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        touch.gaze = norm(change.position, size.width, size.height)
                        val now = System.nanoTime()
                        if (now - lastStroke > 140_000_000L) { // about seven strokes a second
                            // With ticks 140 ms apart, moves at 0, 100 and 150 ms tick only at 0
                            // and 150.
                            lastStroke = now
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The orb gets the same touch object the handlers write to, so gaze and pokes show on the
        // body.
        VoiceOrb(state = state, diameter = diameter, level = level, touch = touch)
    }
}
