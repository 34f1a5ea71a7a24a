package ir.brasalio.present.feature.tasks

import java.util.UUID

/** One decoded question; the user answers it by choosing one of its choices. */
data class TaskQuestion(
    val id: UUID,
    val prompt: String,
    val choices: List<TaskChoice>,
)
