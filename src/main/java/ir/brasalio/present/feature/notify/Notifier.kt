/*
 * Builds and posts every notification the package shows, and the PendingIntents their taps fire.
 * Every tap ends in launchIntent, which reopens the app's launch activity with a destination and a
 * reference extra; openIntent wraps that with a request code. showEvent checks the user's per-kind
 * toggle and POST_NOTIFICATIONS, picks a channel through eventChannel from the sound, vibrate and
 * quiet-hour settings, then posts. showReminder formats a Reminder into showEvent, and
 * resultChannel exposes the same channel family to other code. alwaysOn builds the ongoing button
 * row and wires each button according to whether the panel is in the shade.
 */
package ir.brasalio.present.feature.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews

/**
 * The single place a notification is shaped and posted, so every notification wears the same
 * face and obeys the same quiet hours.
 *
 * Android-only chrome (it needs a [Context]); the decisions — does this kind show, are we in
 * quiet hours — come from [NotifyPrefs].
 */
object Notifier {

    /** Notification id of the always-on notification. */
    const val ALWAYS_ID = 7001
    /**
     * The always-on channel is created once under this id; its settings stay fixed after that.
     */
    private const val CH_ALWAYS = "present_always_on"

    /** Sample (kind, title, line) triples for test notifications. */
    val testSamples: List<Triple<NotifyKind, String, String>> = listOf(
        Triple(NotifyKind.Event, "جلسهٔ طراحی", "۱۰ دقیقه دیگه · ۱۰:۳۰"),
        Triple(NotifyKind.Ask, "Cupi یه سؤال داره", "سفارش از پیتزاتو · پیتزا چه اندازه\u200cای باشه؟"),
        Triple(NotifyKind.Result, "کار انجام شد", "سفارش از پیتزاتو · ۳۵٬۰۰۰ تومان"),
    )

    /** The always-on buttons: view id to the destination each one opens. */
    val ALWAYS_ON_BUTTONS: Map<Int, String> = mapOf(
        R.id.nt_cal to "cal", R.id.nt_note to "note", R.id.nt_talk to "talk",
        R.id.nt_tasks to "tasks", R.id.nt_chat to "chat",
    )

    // ── the app door ──────────────────────────────────────────────────

    /** Build the launch intent that opens [what]: the package's own launch intent with
     *  NEW_TASK|SINGLE_TOP|CLEAR_TOP, carrying [EXTRA_OPEN]/[EXTRA_REF] for the activity
     *  to navigate by. */
    fun launchIntent(context: Context, what: String, ref: String = ""): Intent =
        (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            .putExtra(EXTRA_OPEN, what)
            .putExtra(EXTRA_REF, ref)

    /** A PendingIntent that opens [what] — see [launchIntent] for the shape. */
    fun openIntent(context: Context, what: String, ref: String = "", requestCode: Int = what.hashCode()): PendingIntent =
        PendingIntent.getActivity(
            context, requestCode, launchIntent(context, what, ref),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    // ── capability ────────────────────────────────────────────────────

    /** API 33+ must hold POST_NOTIFICATIONS to show anything at all. */
    fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun manager(context: Context) =
        context.getSystemService(NotificationManager::class.java)

    // ── the event/ask/result channel family ───────────────────────────

    /**
     * The event channels — built lazily, because the sound & vibrate toggles live in user
     * prefs and [NotificationChannel] sound/vibration are immutable after first creation,
     * so each combination gets its own id, and toggling just routes to the right one.
     */
    private fun eventChannel(context: Context, prefs: NotifyPrefs, quiet: Boolean): String {
        // The id encodes the settings, so five channels can exist: "present_event_quiet" plus one
        // per sound/vibrate pair. For example, sound on and vibrate off gives
        // "present_event_s1v0".
        val id = if (quiet) "present_event_quiet" else "present_event_s${if (prefs.sound) 1 else 0}v${if (prefs.vibrate) 1 else 0}"
        val m = manager(context)
        // A channel is created only the first time its id is seen; later calls just return the id.
        if (m.getNotificationChannel(id) == null) {
            // Quiet hours → a low-importance channel without sound or vibration.
            val ch = NotificationChannel(
                id,
                if (quiet) "اعلان\u200cها (ساعت سکوت)" else "اعلان\u200cهای Cupi",
                if (quiet) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH,
            )
            // Clearing the sound leaves the channel silent; otherwise it keeps the platform
            // default sound.
            if (quiet || !prefs.sound) ch.setSound(null, null)
            // Vibration is enabled only outside quiet hours and only when the user's vibrate pref
            // is on.
            ch.enableVibration(!quiet && prefs.vibrate)
            m.createNotificationChannel(ch)
        }
        return id
    }

    /**
     * Show one notification for [kind]. Returns whether it was actually posted (false when the
     * user has that category off, or can't post). [force] bypasses the per-kind toggle and quiet
     * hours. [ref] is the payload (e.g. an event key) the open tap carries.
     */
    fun showEvent(
        context: Context,
        prefs: NotifyPrefs,
        kind: NotifyKind,
        title: String,
        line: String,
        open: String,
        ref: String,
        id: Int = (open + ref + title).hashCode(),
        force: Boolean = false,
    ): Boolean {
        // A disallowed kind returns false before anything is built, unless force is set.
        if (!force && !prefs.allows(kind)) return false
        // Without permission on API 33 and later, the method reports false instead of posting.
        if (!canPost(context)) return false
        // The local hour, 0 to 23, decides quiet hours; force skips the check, so forced posts
        // always use a sounding channel.
        val quiet = !force && inQuietHours(prefs, java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY))

        // The same id serves as the notification id and as the tap's request code. Because intents
        // that differ only in extras count as equal, distinct codes keep each notification's
        // open/ref from overwriting another's.
        val built = Notification.Builder(context, eventChannel(context, prefs, quiet))
            .setSmallIcon(R.drawable.ic_notify_face)
            .setContentTitle(title)
            .setContentText(line)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setAutoCancel(true)
            .setColor(Color.parseColor("#4134E2"))
            .setContentIntent(openIntent(context, open, ref, id))
        // Posting with an id that is already showing replaces that notification in place.
        manager(context).notify(id, built.build())
        return true
    }

    /**
     * Post a fired event reminder as "relative start · HH:MM". Gated by the event toggle and quiet
     * hours inside [showEvent]. The key is the notification id, so a re-post replaces rather than
     * stacks.
     */
    fun showReminder(context: Context, prefs: NotifyPrefs, r: Reminder) {
        // The added 30 seconds round to the nearest minute. For example, 570,000 ms left plus
        // 30,000 gives 600,000, divided by 60,000 gives 10. Integer division truncates toward
        // zero, so anything under 30 seconds past the start gives 0.
        val remainMin = ((r.startMs - System.currentTimeMillis()) + 30_000) / 60_000
        // The reminder's start time is formatted as a zero-padded 24-hour clock in the device time
        // zone.
        val hhmm = java.util.Calendar.getInstance().let { it.timeInMillis = r.startMs; String.format("%02d:%02d", it.get(java.util.Calendar.HOUR_OF_DAY), it.get(java.util.Calendar.MINUTE)) }
        // The reminder key is both the tap's ref and the source of the id, so each reminder owns
        // one slot.
        showEvent(context, prefs, NotifyKind.Event, r.title, relativeStart(remainMin) + " · " + hhmm, open = "event", ref = r.key, id = r.key.hashCode())
    }

    // ── the always-on microphone ──────────────────────────────────────

    /** The channel of the always-on notification: low importance, no badge and no sound. */
    internal fun alwaysOnChannel(context: Context): String {
        // The channel is created only if missing; low importance keeps the persistent row from
        // making noise.
        val m = manager(context)
        if (m.getNotificationChannel(CH_ALWAYS) == null) {
            val ch = NotificationChannel(CH_ALWAYS, "میکروفون Cupi", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            ch.setSound(null, null)
            m.createNotificationChannel(ch)
        }
        return CH_ALWAYS
    }

    /** The channel for results: the event channel for the stored prefs, quiet during quiet hours. */
    internal fun resultChannel(context: Context): String {
        // Prefs are read fresh from the store on each call, so a changed toggle routes results to
        // a different channel id.
        val prefs = NotifyStore(context).prefs()
        return eventChannel(context, prefs, inQuietHours(prefs, java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)))
    }

    /**
     * The talk button's target: the host's voice intent when there is one and the app may record
     * audio, otherwise opening the app at "talk".
     */
    private fun talkIntent(context: Context): PendingIntent {
        // voiceIntent is optional and produces the PendingIntent when set.
        val launch = NotifyHost.voiceIntent
        val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // If there is no voice intent or RECORD_AUDIO is not granted, the talk button falls back
        // to opening the app at "talk".
        return if (launch != null && granted) launch(context) else openIntent(context, "talk")
    }

    /** The persistent notification: a row of buttons (cal / note / talk / tasks / chat), tinted
     *  violet, on the quiet always-on channel and `ongoing`. Tapping the body opens chat. */
    fun alwaysOn(context: Context): Notification {
        // Called only for its side effect of making sure the channel exists before the builder
        // names it.
        alwaysOnChannel(context)
        // The tint follows the system night mode.
        val night = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        // The night tint is lighter; the day tint matches the one showEvent uses.
        val tint = Color.parseColor(if (night) "#8F86FF" else "#4134E2")
        // The stored inShade flag chooses how the buttons are wired in alwaysOnViews.
        val shadePanel = NotifyStore(context).inShade
        val panel = alwaysOnViews(context, shadePanel, tint, R.layout.notify_always_on)
        // setOnlyAlertOnce stops a repost under the same id from alerting again. The body tap uses
        // the fixed code 7000 rather than the default "chat".hashCode(), so it gets its own
        // PendingIntent.
        return Notification.Builder(context, CH_ALWAYS)
            .setSmallIcon(R.drawable.ic_notify_face)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setColor(tint)
            .setVisibility(Notification.VISIBILITY_PUBLIC) // lock-screen presence where the OS allows it
            .setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(panel)
            .setContentIntent(openIntent(context, "chat", requestCode = 7000)) // body tap → open chat
            .build()
    }

    /**
     * Build the always-on row and wire each button: in the shade, talk goes through [talkIntent] and
     * the others through [AskNotice.buttonIntent]; otherwise the host's quick intent is used, falling
     * back to opening the app. Every button except talk takes the tint.
     */
    private fun alwaysOnViews(context: Context, inShade: Boolean, tint: Int, layout: Int): RemoteViews {
        // A fresh RemoteViews is built on every call, and all buttons are rewired each time.
        val views = RemoteViews(context.packageName, layout)
        // mapOf keeps insertion order, so buttons are wired cal, note, talk, tasks, chat.
        for ((btn, name) in ALWAYS_ON_BUTTONS) {
            views.setOnClickPendingIntent(
                btn,
                if (name == "talk" && inShade) talkIntent(context)
                else if (inShade) AskNotice.buttonIntent(context, name)
                else NotifyHost.quickIntent?.invoke(context, name) ?: openIntent(context, name),
            )
            // setInt calls the view's setColorFilter(int) by name, so every tinted button view
            // must support that method.
            if (name != "talk") views.setInt(btn, "setColorFilter", tint)
        }
        return views
    }
}
