/*
 * Receives a notification button's broadcast, reads its target from the extra (chat if absent) and
 * hands it to AskNotice.compose.
 */
package ir.brasalio.present.feature.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles a typed ask from a notification button: opens the compose path for the requested
 * target (chat by default), and for "tasks" also runs the host's tasks flow with the
 * application context.
 */
class ComposeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val what = intent.getStringExtra(EXTRA_WHAT) ?: "chat"
        AskNotice.compose(context, what)
        // onTasks is optional, so when unset nothing extra runs; it is given the application
        // context, which outlives this receiver call.
        if (what == "tasks") NotifyHost.onTasks?.invoke(context.applicationContext)
    }
}
