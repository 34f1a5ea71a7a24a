package ir.brasalio.present.feature.notify

import android.app.PendingIntent
import android.content.Context

/** Composition-root wiring into the notifications layer. */
object NotifyHost {
    /** Invoked once the foreground service has started. */
    @Volatile var onServiceStarted: (() -> Unit)? = null

    /** Quick-reply / voice submit handler for a prompt. */
    @Volatile var onAsk: ((Context, String) -> Unit)? = null

    /** Pending intent for the voice action. */
    @Volatile var voiceIntent: ((Context) -> PendingIntent)? = null

    /** Pending intent for a quick-add reply. */
    @Volatile var quickIntent: ((Context, String) -> PendingIntent)? = null

    /** Handler for a note submitted from a notification. */
    @Volatile var onNote: ((Context, String) -> Unit)? = null

    /** Re-fetch the task list in the background. */
    @Volatile var onTasks: ((Context) -> Unit)? = null
}
