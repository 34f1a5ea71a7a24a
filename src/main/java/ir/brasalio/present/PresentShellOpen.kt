/*
 * Adapts presentShellOpen into a (Destination) -> Unit object that carries the focus manager and
 * both shell state holders, so callers supply only the destination.
 */
package ir.brasalio.present

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class PresentShellOpen(
    private val focus: FocusManager,
    private val sheetState: MutableState<ShellSheet?>,
    private val destinationState: MutableState<Destination?>,
) : (Destination) -> Unit {
    override fun invoke(destination: Destination) {
        presentShellOpen(
            focus = focus,
            sheetState = sheetState,
            destinationState = destinationState,
            destination = destination,
        )
    }
}
