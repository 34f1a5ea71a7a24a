/*
 * Arms broadcast alarms for event reminders, starts or stops the pinned foreground service
 * according to the prefs, and turns task lists into notifications. All alarm changes go through
 * schedule: it reads the previously planned set from NotifyStore, cancels those alarms, arms every
 * reminder whose key has not fired, and saves the armed set back, so replan and cancelAll leave
 * the store matching the alarms actually armed. reminderIntent must build the same PendingIntent
 * for the same key on every call, or the old alarms could not be cancelled later. taskUpdate moves
 * the stored task baseline forward before it shows anything.
 */
package ir.brasalio.present.feature.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Schedules the event alarms (idempotent, deduped by reminder key) and owns the
 *  always-on foreground service. Stateless — safe to call repeatedly. */
object NotifyControl {

    /** Reconcile the foreground service against the pref. */
    fun applyAlwaysOn(context: Context, prefs: NotifyPrefs) {
        val intent = Intent(context, AlwaysOnService::class.java)
        // Any exception from starting the service is swallowed, so a refused start leaves the
        // service off and does not crash the caller; stopService is not guarded.
        if (prefs.alwaysOn) runCatching { context.startForegroundService(intent) }
        else context.stopService(intent)
    }

    /** Arm exactly the given reminders: cancel what was planned before,
     *  skip keys the alarm already fired, alarm the rest, and persist the
     *  planned set so the next schedule can cancel it. Exact alarms when
     *  allowed; inexact otherwise. */
    fun schedule(context: Context, reminders: List<Reminder>) {
        val am = context.getSystemService(AlarmManager::class.java)
        val store = NotifyStore(context)
        // Old reminders are rebuilt through reminderIntent so they match the armed PendingIntents,
        // then each is removed from AlarmManager and the PendingIntent is cancelled.
        store.planned.forEach {
            val pi = reminderIntent(context, it)
            am.cancel(pi)
            pi.cancel()
        }
        val fired = store.fired()
        for (r in reminders) {
            if (r.key in fired) continue
            val pi = reminderIntent(context, r)
            // Exact alarms need no permission check below Android 12 (S). From S onward,
            // canScheduleExactAlarms decides, and the inexact fallback may fire late.
            val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                am.canScheduleExactAlarms()
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.triggerMs, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.triggerMs, pi)
        }
        // Fired keys are left out here as they were in the loop, so the next call cancels only
        // alarms that were really armed.
        store.planned = reminders.filter { it.key !in fired }
    }

    /** Replan the event reminders from the stored cache. */
    fun replan(context: Context) {
        val store = NotifyStore(context)
        val p = store.prefs()
        // With events turned off, scheduling an empty list cancels every alarm that was planned
        // before.
        schedule(context, if (p.event) planReminders(store.events, p.lead, System.currentTimeMillis())
            else emptyList())
    }

    fun cancelAll(context: Context) {
        schedule(context, emptyList())  // drops everything planned
    }

    /** The alarm intent for one reminder — key hash keeps each alarm
     *  distinct; the event payload rides along for the receiver. */
    fun reminderIntent(context: Context, r: Reminder): PendingIntent =
        PendingIntent.getBroadcast(
            context, r.key.hashCode(),
            Intent(context, ReminderReceiver::class.java)
                .putExtra("key", r.key)
                .putExtra("title", r.title)
                .putExtra("start", r.startMs),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** Absorb a task list: notify only tasks whose fresh status line
     *  differs from the last baseline. Returns how many were shown. */
    fun taskUpdate(context: Context, tasks: List<WatchedTask>): Int {
        val store = NotifyStore(context)
        val (fresh, baseline) = taskNews(store.taskStates, tasks)
        // The baseline is saved before showing, so a task whose notification is suppressed or
        // fails is not shown again on the next update.
        store.taskStates = baseline  // always advance the baseline
        val prefs = store.prefs()
        var shown = 0
        for (t in fresh) {
            val ok = Notifier.showEvent(context, prefs, t.kind, t.title, t.line,
                "task", t.taskId.toString(), ("task${t.taskId}${t.title}").hashCode())
            if (ok) shown++
        }
        return shown
    }
}
