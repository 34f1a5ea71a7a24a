package ir.brasalio.present.feature.tasks

import java.util.UUID
import org.json.JSONException

/**
 * Tasks data seam: listing tasks, walking a task's steps, and the cancel and answer mutations.
 */
interface TasksSource {
    /** Lists tasks; [before] is the handle from the prior page, null = newest. */
    suspend fun list(before: Long? = null): TaskPage

    /** Lists a task's steps; [after] is the forward handle, null = from the start. */
    @Throws(JSONException::class)
    suspend fun steps(id: Long, after: Long? = null): TaskStepPage

    /** Cancels the task and returns its updated row. */
    @Throws(JSONException::class)
    suspend fun cancel(id: Long): TaskRow

    /** Answers the task's question and returns its updated row. */
    @Throws(JSONException::class)
    suspend fun answer(id: Long, questionId: UUID, choiceId: String): TaskRow
}
