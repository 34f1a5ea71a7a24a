/*
 * Adds no logic of its own and suspends until the runtime's syncTasks returns.
 */
package ir.brasalio.present

/** Runs one tasks sync on [runtime]. */
internal suspend fun syncTasksOnce(runtime: NotifyRuntime) {
    runtime.syncTasks()
}
