/*
 * Declares the operations a chat backend offers: paging sessions and message history, submitting
 * runs, following their event streams, cancelling, sending notes, answering task questions and
 * moving images. Optional members default to throwing UnsupportedOperationException, so an
 * implementation supplies only what it supports. Following is layered: followRecoveredBrowser
 * calls followBrowser, which calls follow unless overridden, so overriding follow alone serves all
 * three.
 */
package ir.brasalio.present.feature.chat

import org.json.JSONException
import java.util.UUID

interface ChatSource {
    suspend fun sessions(before: Long? = null): ChatPage<ChatSession>
    suspend fun create(title: String): ChatSession
    @Throws(JSONException::class)
    suspend fun create(title: String, agentId: Long): ChatSession = throw UnsupportedOperationException()
    suspend fun restore(sessionId: Long): ChatSession = throw UnsupportedOperationException()
    suspend fun delete(sessionId: Long) { throw UnsupportedOperationException() }

    /**
     * Looks only at the first page, since sessions is called without a cursor: it returns the
     * session marked primary, else the first listed one, and creates a session with a fixed title
     * only when that page is empty.
     */
    suspend fun primary(): ChatSession {
        val existing = sessions().rows
        return existing.firstOrNull { it.primary }
            ?: existing.firstOrNull()
            ?: create("گفتگوی اصلی")
    }

    suspend fun history(sessionId: Long, before: Long? = null): ChatPage<ChatMessage>
    suspend fun submit(sessionId: Long, clientId: UUID, text: String): ChatRun
    suspend fun submitWithImage(sessionId: Long, clientId: UUID, text: String, imageId: Long): ChatRun =
        throw UnsupportedOperationException()
    suspend fun activeRun(sessionId: Long): ActiveChatRun?
    suspend fun follow(runId: Long, onEvent: suspend (ChatEvent) -> Unit)
    suspend fun followBrowser(runId: Long, onEvent: suspend (ChatEvent) -> Unit) = follow(runId, onEvent)
    /**
     * The default ignores recoveryCursor and pending and drops BrowserCall events before
     * forwarding the rest.
     */
    suspend fun followRecoveredBrowser(runId: Long, recoveryCursor: Long, pending: UUID?, onEvent: suspend (ChatEvent) -> Unit) =
        followBrowser(runId) { event -> if (event !is ChatEvent.BrowserCall) onEvent(event) }
    suspend fun cancel(runId: Long): String?
    suspend fun note(runId: Long, text: String): Long = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun answer(taskId: Long, questionId: String, choiceId: String): Unit = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun answerCart(taskId: Long, questionId: String, cart: CartAnswer): Unit = throw UnsupportedOperationException()
    @Throws(JSONException::class)
    suspend fun answerMany(taskId: Long, questionId: String, choiceIds: List<String>): Unit = throw UnsupportedOperationException()
    suspend fun image(imageId: Long): ByteArray = throw UnsupportedOperationException()
    /** Uploads a JPEG image; returns its image id. */
    suspend fun uploadImage(jpeg: ByteArray): Long = throw UnsupportedOperationException()
}
