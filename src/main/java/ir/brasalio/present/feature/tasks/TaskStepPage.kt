package ir.brasalio.present.feature.tasks

/**
 * A page of a task's step list: the step rows plus the forward cursor.
 * [nextAfter] is the handle for the next fetch; null means there is no further page.
 */
data class TaskStepPage(
    val rows: List<TaskStep>,
    val nextAfter: Long?,
)
