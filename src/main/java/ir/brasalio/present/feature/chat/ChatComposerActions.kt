/*
 * Bundles the callbacks and Compose state that a chat composer needs, and hands conversation work
 * to an optional ConversationState. When no conversation is attached, every query backed by it
 * falls back to false, a no-op or Idle, so callers need no null checks.
 */
package ir.brasalio.present.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ir.brasalio.present.core.designsystem.OrbState

class ChatComposerActions(
    val send: (String) -> Boolean,
    internal val conversation: ConversationState?,
    internal val openBrowser: (() -> Unit)?,
    internal val openTasks: (() -> Unit)? = null,
    internal val openHome: (() -> Unit)? = null,
    internal val browserCard: (@Composable () -> Unit)? = null,
    internal val browserPreview: (@Composable (Boolean) -> Unit)? = null,
    val sendWithImage: (String, ByteArray) -> Boolean = { _, _ -> false },
) {
    // Returns false when no conversation is attached.
    fun openAgentChat(agentId: Long, name: String): Boolean =
        conversation?.openAgent(agentId, name) ?: false

    fun showSession(sessionId: Long) {
        conversation?.reopen(sessionId)
    }

    // Only listen and stopListening change this, and because it is snapshot state, avatarState
    // readers recompose when it flips.
    var listening by mutableStateOf(false)
        private set

    var rideActive by mutableStateOf(false)

    var cardPending by mutableStateOf(false)

    // Listening wins over a partial reply being spoken, which wins over a busy conversation.
    val avatarState: OrbState
        get() = when {
            listening -> OrbState.Listening
            // A null or empty partial is skipped, so Speaking needs at least one character of
            // reply.
            !conversation?.partial.isNullOrEmpty() -> OrbState.Speaking
            conversation?.busy == true -> OrbState.Thinking
            else -> OrbState.Idle
        }

    val running: Boolean
        get() = conversation?.running ?: false

    val stop: () -> Unit = { conversation?.stop() }

    val listen: () -> Unit = { listening = true }
    fun stopListening() { listening = false }

    // Returns false without matching when no question is pending.
    fun answersQuestion(text: String): Boolean {
        val pending = conversation?.question ?: return false
        return matchChoice(text, pending.choices) != null
    }

    val browserRunActive: Boolean
        get() = conversation?.let {
            // The run id must also be present, not just a busy conversation with the browser
            // active.
            it.busy && it.browserActive && it.runId != null
        } ?: false
}
