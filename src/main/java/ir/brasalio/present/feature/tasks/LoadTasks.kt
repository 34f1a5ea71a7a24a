/*
 * Loads one page of tasks into Compose state holders and maps each outcome to rows, cursor,
 * selection and a status message.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ir.brasalio.present.core.network.ErrorCodes
import java.util.concurrent.CancellationException

// Fetches a page of tasks and updates the rows, the cursor, the selection and the status message.
// A null cursor replaces the rows; otherwise the page is appended, dropping rows with repeated ids.
internal suspend fun loadTasks(
    source: TasksSource?,
    statusState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    rowsState: MutableState<List<TaskRow>>,
    beforeState: MutableState<Long?>,
    selectedState: MutableState<TaskRow?>,
    cursor: Long?,
) {
    // Delegated vars write straight through to the passed states, so callers observe each
    // assignment.
    var status by statusState
    var loading by loadingState
    var rows by rowsState
    var before by beforeState
    var selected by selectedState

    // Without a source only the status changes; rows, cursor and loading stay as they were.
    if (source == null) {
        status = "اتصال به حساب تنظیم نشده است."
        return
    }
    loading = true
    try {
        val page = source.list(cursor)
        // Rows [1,2] plus page [2,3] give [1,2,3], keeping the first row for each id.
        rows = if (cursor == null) page.rows else (rows + page.rows).distinctBy(TaskRow::id)
        before = page.nextBefore
        // Re-points the selection at the refreshed row with the same id, or null if it vanished.
        selected = selected?.let { current -> rows.firstOrNull { it.id == current.id } }
        status = ""
    } catch (error: CancellationException) {
        throw error
    } catch (error: TasksSignInRequired) {
        rows = emptyList()
        selected = null
        status = ErrorCodes.withCode("برای دیدن تسک‌ها وارد حساب شوید.", 601)
    } catch (error: Exception) {
        status = ErrorCodes.withCode("دریافت تسک‌ها ممکن نشد.", ErrorCodes.forException(error))
    } finally {
        loading = false
    }
}
