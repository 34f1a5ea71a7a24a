package ir.brasalio.present.feature.chat

/**
 * One cursored page of a chat read: the [rows] and the cursor
 * [nextBefore] the next page starts from, or null if none.
 */
data class ChatPage<T>(val rows: List<T>, val nextBefore: Long?)
