package ir.brasalio.present.feature.tasks

/**
 * One row of the task list.
 *
 * The state and failure vocabularies are kept as raw strings. [question], [createdAt],
 * [updatedAt] and [live] are optional and null when absent.
 */
data class TaskRow(
    val id: Long,
    val title: String,
    val state: String,
    val failureCode: String,
    val question: TaskQuestion? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val live: TaskLive? = null,
)
