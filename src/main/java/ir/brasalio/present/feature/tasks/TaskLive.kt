package ir.brasalio.present.feature.tasks

/** Live run attached to a task. */
data class TaskLive(
    val runId: Long,
    val userControl: Boolean,
    val operation: String,
)
