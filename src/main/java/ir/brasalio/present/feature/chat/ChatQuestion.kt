package ir.brasalio.present.feature.chat

/** An agent question awaiting the user's answer, tied to the [taskId] it
 *  belongs to. */
data class ChatQuestion(
    val taskId: Long,
    val id: String,
    val prompt: String,
    val choices: List<Pair<String, String>>,
    val products: Map<String, ChoiceProduct> = emptyMap(),
    val pick: Int = 1,
    val cart: Boolean = false,
    val quantities: Map<String, Int> = emptyMap(),
)
