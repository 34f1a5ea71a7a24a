/*
 * Decides for each message whether the chat is seeing it for the first time, using an id set and a
 * snapshot taken on the first call.
 */
package ir.brasalio.present.feature.chat

import android.os.SystemClock

// A message counts as first seen once: either shortly after the screen opened
// or when it is newer than anything present at that moment. A non-user message
// arriving while streaming only ends the streaming state.
internal class SeenMessages {
    private var opened = 0L
    var streaming = false
    private val ids = HashSet<Long>()
    private var newest = Long.MIN_VALUE

    fun firstSight(message: ChatMessage, all: List<ChatMessage>): Boolean {
        val now = SystemClock.uptimeMillis()
        // The first call fixes the open time and the highest id present; an empty list leaves
        // newest at Long.MIN_VALUE, so every later id counts as newer.
        if (opened == 0L) {
            opened = now
            newest = all.maxOfOrNull { it.id } ?: Long.MIN_VALUE
        }
        // A repeated id is never first seen again.
        if (!ids.add(message.id)) return false
        if (message.role != "user" && streaming) {
            streaming = false
            return false
        }
        return now - opened < 500 || message.id > newest
    }
}
