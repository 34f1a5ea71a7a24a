/*
 * Exposes the runtime's task sync as a single suspending, invokable step.
 */
package ir.brasalio.present

/** Runs one task sync. */
private class NotifySyncTasks(private val runtime: NotifyRuntime) {
    suspend operator fun invoke() {
        runtime.syncTasks()
    }
}
