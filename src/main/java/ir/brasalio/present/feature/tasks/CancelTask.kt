/*
 * Cancels one task through the source and writes the result into shared Compose states. This
 * follows the same flow as answerTask, but every message goes to the single status field. A failed
 * cancel also drops the selection.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.runtime.MutableState
import ir.brasalio.present.core.network.ErrorCodes
import java.util.concurrent.CancellationException

/** Cancels a task and replaces its row with the updated one. */
internal suspend fun cancelTask(
    source: TasksSource,
    task: TaskRow,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        val updated = source.cancel(task.id)
        rows.value = rows.value.map { if (it.id == updated.id) updated else it }
        selected.value = updated
        // A successful cancel clears any earlier error message.
        status.value = ""
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught as a failed cancel below.
        throw cause
    } catch (cause: TasksSignInRequired) {
        rows.value = emptyList()
        selected.value = null
        status.value = ErrorCodes.withCode("برای دیدن تسک‌ها وارد حساب شوید.", 601)
    } catch (cause: Exception) {
        status.value =
            ErrorCodes.withCode(
                "لغو تسک تأیید نشد؛ وضعیت را دوباره بررسی کنید.",
                ErrorCodes.forException(cause),
            )
        // Unlike answerTask, a generic failure also clears the selection, so the possibly stale
        // row is no longer shown while the error is displayed.
        selected.value = null
    } finally {
        loading.value = false
    }
}
