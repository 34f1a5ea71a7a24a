/*
 * Turns a horizontal swipe into a week change: drag deltas add up in shared float state, and when
 * the gesture ends the total picks the new selected date.
 */
package ir.brasalio.present.feature.home

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDate

/** Week-swipe pointer handler: a horizontal drag beyond 60 moves the selection one week forward or back. */
internal class HorizontalWeekDragHandler(
    private val selected: LocalDate,
    private val drag: MutableFloatState,
    private val selectedIso: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // At the end of a drag, a total of 75 moves the selection one week forward, -75 moves it
        // one week back, and 40 changes nothing; the total always resets to zero for the next
        // gesture, also when the drag is cancelled.
        detectHorizontalDragGestures(onDragEnd = {
            if (drag.floatValue > 60) selectedIso.value = selected.plusWeeks(1).toString()
            if (drag.floatValue < -60) selectedIso.value = selected.minusWeeks(1).toString()
            drag.floatValue = 0f
        }, onDragCancel = { drag.floatValue = 0f }, onHorizontalDrag = { _, amount -> drag.floatValue += amount })
    }
}
