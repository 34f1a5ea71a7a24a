package ir.brasalio.present.feature.tasks

/**
 * One step row of a task's step list. The `kind` and `outcome` are kept as raw strings.
 * [createdAt] is null when absent.
 */
data class TaskStep(
    val id: Long,
    val kind: String,
    val outcome: String,
    val createdAt: Long? = null,
)
