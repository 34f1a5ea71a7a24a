/*
 * Loads one page of a task's steps into Compose state holders, as loadTasks does for the list. A
 * null cursor replaces the steps; otherwise the page is appended. A sign-in failure empties the
 * list like the other task calls; any other failure only sets the steps message.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.runtime.MutableState
import ir.brasalio.present.core.network.ErrorCodes
import java.util.concurrent.CancellationException

/** Fetches the step page after [cursor] and updates the steps, their cursor and their message. */
internal suspend fun loadSteps(
    source: TasksSource?,
    task: TaskRow,
    stepsLoading: MutableState<Boolean>,
    steps: MutableState<List<TaskStep>>,
    after: MutableState<Long?>,
    stepsStatus: MutableState<String>,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<String>,
    cursor: Long?,
) {
    if (source == null) {
        stepsStatus.value = "اتصال به حساب تنظیم نشده است."
        return
    }
    stepsLoading.value = true
    try {
        val page = source.steps(task.id, cursor)
        steps.value = if (cursor == null) page.rows else (steps.value + page.rows).distinctBy(TaskStep::id)
        after.value = page.nextAfter
        stepsStatus.value = ""
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: TasksSignInRequired) {
        rows.value = emptyList()
        selected.value = null
        status.value = ErrorCodes.withCode("برای دیدن تسک‌ها وارد حساب شوید.", 601)
    } catch (cause: Exception) {
        stepsStatus.value = ErrorCodes.withCode("دریافت مرحله‌ها ممکن نشد.", ErrorCodes.forException(cause))
    } finally {
        stepsLoading.value = false
    }
}
