/*
 * Sets process-wide NotifyHost callbacks at startup, routing service start, asks, voice and quick
 * intents, notes and task display to app classes.
 */
package ir.brasalio.present

import android.app.Application
import ir.brasalio.present.feature.notify.NotifyHost

/** Wires the [NotifyHost] hooks to the app's Android-side actions. */
class PresentApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // These hooks are set in Application.onCreate, so they exist before any activity, service
        // or receiver of the process is created.
        NotifyHost.onServiceStarted = { NotifyBackground.start(this) }
        NotifyHost.onAsk = { ctx, reply -> NotifyAsk.start(ctx, reply) }
        NotifyHost.voiceIntent = { ctx -> VoiceAskService.intent(ctx) }
        NotifyHost.quickIntent = { ctx, what -> QuickActivity.intent(ctx, what) }
        NotifyHost.onNote = { ctx, text -> NotifyAsk.saveNote(ctx, text) }
        NotifyHost.onTasks = { ctx -> NotifyAsk.showTasks(ctx) }
    }
}
