package ir.brasalio.present.feature.tasks

/** One choice of a task's question: the id sent as the answer and the label shown. */
data class TaskChoice(
    val id: String,
    val label: String,
)
