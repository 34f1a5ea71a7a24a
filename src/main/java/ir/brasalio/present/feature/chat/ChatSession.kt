package ir.brasalio.present.feature.chat

/** A conversation shown in the chat screen's session list. */
data class ChatSession(
    val id: Long,
    val title: String,
    val primary: Boolean = false,
    /** The agent attached to this conversation, or null. */
    val agent: ChatAgent? = null,
)
