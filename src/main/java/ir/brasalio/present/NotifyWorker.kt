/*
 * WorkManager entry point for a one-shot background sync that steps aside when a persistent
 * runtime is live.
 */
package ir.brasalio.present

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Runs one sync when the persistent [NotifyRuntime] isn't running; it skips if the runtime is live. */
class NotifyWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Success rather than retry, so WorkManager does not reschedule.
        if (NotifyRuntime.running) return Result.success()
        // Without sources the job also ends as success, so it is not retried.
        val s = NotifyBackground.sources(applicationContext) ?: return Result.success()
        NotifyRuntime(applicationContext, s.home, s.tasks, null, null).syncOnce()
        return Result.success()
    }
}
