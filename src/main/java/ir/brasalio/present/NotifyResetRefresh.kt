/*
 * Wraps one widget refresh for the runtime's app as a suspending, invokable action.
 */
package ir.brasalio.present

import ir.brasalio.present.widget.PresentWidgets

/** Refreshes the app's widgets. */
internal class NotifyResetRefresh(private val runtime: NotifyRuntime) {
    suspend operator fun invoke() {
        PresentWidgets.refresh(runtime.app)
    }
}
