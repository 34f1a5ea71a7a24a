package ir.brasalio.present.feature.notify

/** One watched task: its id, title and state, plus an optional prompt and failure text. */
data class WatchedTask(
    val id: Long,
    val title: String,
    val state: String,
    val prompt: String = "",
    val failure: String = "",
)
