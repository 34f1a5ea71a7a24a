/*
 * Reads which button was pressed and the typed line, builds the message with askMessage, and
 * routes it through NotifyHost's handlers. If no handler is registered, it posts a Failed ask
 * notice in place of a reply.
 */
package ir.brasalio.present.feature.notify

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Takes the typed line out of the reply box and hands it to the host; when no
 * host is there, posts a failed notice instead.
 */
class AskReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val what = intent.getStringExtra(EXTRA_WHAT).orEmpty()
        val typed = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(KEY_TEXT)
            ?.toString()
            .orEmpty()
        val message = askMessage(what, typed)
        // An empty message means the input was blank or over 3,900 characters, so nothing is
        // routed.
        if (message.isEmpty()) return

        // Notes go straight to the host's note handler with the plain text.
        val note = NotifyHost.onNote
        val reply = NotifyHost.onAsk
        when {
            // The note handler gets the trimmed text without a prefix. If there is no note
            // handler, a note goes to onAsk with its prefix instead.
            what == AskAction.Note.what && note != null ->
                note.invoke(context.applicationContext, typed.trim())

            reply != null -> reply.invoke(context.applicationContext, message)

            else -> AskNotice.show(
                context,
                AskState.Failed("Cupi آماده نیست؛ یک بار برنامه رو باز کن."),
            )
        }
    }
}
