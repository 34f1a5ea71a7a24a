package ir.brasalio.present.feature.tasks

/** One decoded `/api/v1/tasks/jobs/` page. */
data class TaskPage(
    val rows: List<TaskRow>,
    val nextBefore: Long?,
)
