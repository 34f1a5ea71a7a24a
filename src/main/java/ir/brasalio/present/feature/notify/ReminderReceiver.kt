/*
 * Handles a scheduled alarm broadcast by reading the key, title and start extras and showing the
 * reminder once through Notifier.showReminder.
 */
package ir.brasalio.present.feature.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * گیرندهٔ شلیک هشدار زمان‌بندی‌شده — اگر یادآوری قبلاً شلیک نشده و
 * اعلان رویداد روشن باشد، آن را نشان می‌دهد.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = NotifyStore(context)
        val key = intent.getStringExtra("key") ?: return
        if (key in store.fired()) return
        val prefs = store.prefs()
        if (!prefs.event) return
        // Marked only after the event check passes, so a key skipped while event notifications are
        // off can still be shown by a later broadcast.
        store.markFired(key)
        Notifier.showReminder(
            context,
            prefs,
            Reminder(key, intent.getStringExtra("title").orEmpty(), intent.getLongExtra("start", 0), 0),
        )
    }
}
