package ir.brasalio.present.feature.chat

/**
 * One message of the chat thread, from the user or the assistant.
 * [imageId] is the image attached to the message, or null if none.
 */
data class ChatMessage(val id: Long, val role: String, val text: String, val imageId: Long? = null)
