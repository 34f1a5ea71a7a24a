package ir.brasalio.present.feature.chat

/** An agent run: its id and the id of the user message it belongs to. */
data class ChatRun(val id: Long, val userMessageId: Long)
