/*
 * Sends one chosen answer through the source and writes the outcome into Compose states shared
 * with the screen. On success the returned row replaces its old copy in the list and in the
 * selection. A sign-in failure empties the list, and any other failure only sets the
 * answer-specific message.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.runtime.MutableState
import ir.brasalio.present.core.network.ErrorCodes
import java.util.concurrent.CancellationException

/** Submits the chosen answer for a task and replaces its row with the updated one. */
internal suspend fun answerTask(
    source: TasksSource,
    task: TaskRow,
    choice: TaskChoice,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    answerStatus: MutableState<String>,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        val updated = source.answer(task.id, task.question!!.id, choice.id)
        // Rows are matched by id, so if no row matches, the list stays as it was but the selection
        // still shows the updated row.
        rows.value = rows.value.map { if (it.id == updated.id) updated else it }
        selected.value = updated
        answerStatus.value = ""
    } catch (cause: CancellationException) {
        // This is rethrown before the general Exception handler so that cancelling the coroutine
        // is not reported as a failed answer.
        throw cause
    } catch (cause: TasksSignInRequired) {
        rows.value = emptyList()
        selected.value = null
        // The sign-in message goes to the screen-wide status rather than to answerStatus.
        status.value = ErrorCodes.withCode("برای دیدن تسک‌ها وارد حساب شوید.", 601)
    } catch (cause: Exception) {
        answerStatus.value =
            ErrorCodes.withCode("ثبت پاسخ تأیید نشد؛ دوباره تلاش کنید.", ErrorCodes.forException(cause))
    } finally {
        // Runs on every exit, including cancellation.
        loading.value = false
    }
}
