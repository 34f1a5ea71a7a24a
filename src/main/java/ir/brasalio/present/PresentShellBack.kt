/*
 * Wraps the shell's back action in a reusable function object that forwards both shell state
 * holders to presentShellBack.
 */
package ir.brasalio.present

import androidx.compose.runtime.MutableState

internal class PresentShellBack(
    private val destinationState: MutableState<Destination?>,
    private val sheetState: MutableState<ShellSheet?>,
) : () -> Unit {
    override fun invoke() {
        presentShellBack(destinationState, sheetState)
    }
}
