package ir.brasalio.present.feature.chat

import java.util.UUID

/**
 * One typed value of a streamed chat turn.
 */
sealed interface ChatEvent {
    /** A text delta that grows the assistant bubble. */
    data class Delta(val text: String) : ChatEvent

    /** The turn's text is complete; [messageId] is the stored message row. */
    data class Done(val text: String, val messageId: Long) : ChatEvent

    /** The turn ended with an error [code]. */
    data class Failed(val code: String, val text: String = "", val messageId: Long? = null) : ChatEvent

    /** The turn was cancelled. */
    data class Cancelled(val text: String = "", val messageId: Long? = null, val code: String = "") : ChatEvent

    /** A named stage of the turn. */
    data class Stage(val stage: String) : ChatEvent

    /** Products found for the turn, shown under [heading]; [compare] marks a comparison. */
    data class Products(
        val heading: String,
        val products: List<ChatProduct>,
        val compare: Boolean = false,
    ) : ChatEvent

    /** A panel was created from the chat. */
    data class PanelCreated(val panel: CreatedPanel) : ChatEvent

    /** A browser call: [operation] is the visible label; [site] the host, "" if none. */
    data class BrowserCall(val exchangeId: UUID, val operation: String, val site: String = "") : ChatEvent

    /** The drawn card was voided. */
    data object CardVoid : ChatEvent

    /** A task asks a question; a null [question] carries no question to show. */
    data class TaskQuestion(val taskId: Long, val question: ChatQuestion? = null) : ChatEvent
}
