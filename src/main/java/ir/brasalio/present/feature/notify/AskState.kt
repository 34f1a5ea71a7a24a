/*
 * Models the notification states of one ask as a sealed set, so any `when` over AskState must
 * cover Working, Done, NeedsYou and Failed.
 */
package ir.brasalio.present.feature.notify

/**
 * State of one ask's notification. Every state carries the [session] it belongs to, so the
 * same state at a new session is a different notification.
 */
sealed interface AskState {
    val session: Long

    /** The user is typing the ask; [session] defaults to 0 until one is assigned. */
    data class Working(val typed: String, override val session: Long = 0L) : AskState
    /**
     * Done opens chat unless told otherwise; Done and NeedsYou have no session default, so callers
     * must supply one.
     */
    data class Done(val text: String, override val session: Long, val open: String = "chat") : AskState
    data class NeedsYou(val text: String, override val session: Long) : AskState

    /** The ask failed; [text] is what is shown. */
    data class Failed(val text: String, override val session: Long = 0L) : AskState
}
