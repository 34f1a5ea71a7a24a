/*
 * Builds and posts the ask notification with its reply buttons. compose posts a starter notice for
 * one mode, and show posts the progress or result of a request; both write under ASK_ID, so each
 * replaces whatever ask notice is up. listening only returns a notification for the caller to
 * post. Buttons from action broadcast the typed text to AskReceiver under KEY_TEXT, while
 * buttonIntent targets ComposeReceiver.
 */
package ir.brasalio.present.feature.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

import java.time.LocalDate

/**
 * The ask notice in the shade: type into a reply box, and the answer comes back
 * in the same notification.
 */
object AskNotice {

    /** One shade button with a reply box; [label] overrides the action's own label. */
    fun action(context: Context, action: AskAction, label: String = action.label): Notification.Action {
        // Request code 7100 plus the ordinal keeps each action's PendingIntent apart; Remind, for
        // example, gets 7103. The system ignores extras when it matches PendingIntents, so with a
        // shared code FLAG_UPDATE_CURRENT would swap one button's what for another's.
        val pending = PendingIntent.getBroadcast(
            context,
            7100 + action.ordinal,
            Intent(context, AskReceiver::class.java).putExtra(EXTRA_WHAT, action.what),
            // The typed text is written into this Intent by the system, so the
            // PendingIntent has to be mutable.
            PendingIntent.FLAG_UPDATE_CURRENT
                or PendingIntent.FLAG_MUTABLE,
        )
        // The hint is the text shown in the reply box, and the system stores what is typed under
        // KEY_TEXT, which is where AskReceiver reads it back.
        val input = RemoteInput.Builder(KEY_TEXT)
            .setLabel(action.hint)
            .build()
        return Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_notify_face),
            label,
            pending,
        )
            .addRemoteInput(input)
            .setAllowGeneratedReplies(false)
            .build()
    }

    /** Broadcast for one of the shade's buttons, with its own request code per button. */
    fun buttonIntent(context: Context, what: String): PendingIntent {
        // The position in the list plus 7400 gives each button its own code, so "cal" gets 7402.
        // The intent is immutable because nothing is written into it.
        val rc = listOf("chat", "note", "cal", "tasks").indexOf(what) + 7400
        return PendingIntent.getBroadcast(
            context,
            rc,
            Intent(context, ComposeReceiver::class.java).putExtra(EXTRA_WHAT, what),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Posts the ask notice for [what] with its matching reply button; for
     * "tasks", [lines] fill the inbox rows.
     */
    fun compose(context: Context, what: String, lines: List<String> = emptyList()) {
        // When Notifier.canPost is false, nothing is built or posted.
        if (!Notifier.canPost(context)) return
        // Auto-cancel removes the notice on tap, and only-alert-once stops a repost under the same
        // id from alerting again.
        val builder = Notification.Builder(context, Notifier.alwaysOnChannel(context))
            .setSmallIcon(R.drawable.ic_notify_face)
            .setColor(android.graphics.Color.parseColor("#4134E2"))
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(Notifier.openIntent(context, what, requestCode = 7002))

        // Any what other than "cal", "note" or "tasks" falls through to the chat notice.
        when (what) {
            "cal" -> {
                // Today is taken in Tehran time, so the highlighted day follows the Tehran date
                // rather than the device zone.
                val today = LocalDate.now(tehran)
                val week = weekLine(today)
                builder
                    .setContentTitle("امروز " + persian(today, "EEEE d MMMM"))
                    .setContentText(week)
                    .setStyle(Notification.BigTextStyle().bigText(week))
                    .addAction(action(context, AskAction.Event))
                    .addAction(action(context, AskAction.Remind))
            }
            "note" -> builder
                .setContentTitle("یادداشت تازه")
                .setContentText("«بنویس…» رو بزن؛ مستقیم تو یادداشت‌هات ذخیره می‌شه.")
                .addAction(action(context, AskAction.Note))
            "tasks" -> {
                // At most six rows in the shade.
                val show = if (lines.isEmpty()) listOf("دارم کارها رو می‌خونم…") else lines
                // The content text is the first row, so the collapsed notice shows one task, and
                // the placeholder row stands in when lines is empty.
                builder.setContentTitle("کارهای Cupi").setContentText(show.first()).setStyle(
                    Notification.InboxStyle().apply { show.take(6).forEach(::addLine) },
                ).addAction(action(context, AskAction.Chat, "کار تازه…"))
            }
            else -> builder
                .setContentTitle("به Cupi بگو")
                .setContentText("«بنویس…» رو بزن و کارت رو بگو؛ جوابش همین‌جا میاد.")
                .addAction(action(context, AskAction.Chat))
        }

        context.getSystemService(NotificationManager::class.java).notify(ASK_ID, builder.build())
    }

    /**
     * Saturday to Friday on one line, each as a one-letter day name and the day
     * of the month, with today in bold and the brand colour.
     */
    private fun weekLine(today: LocalDate): CharSequence {
        val days = weekOf(today)
        return android.text.SpannableStringBuilder().also { line ->
            days.forEachIndexed { i, day ->
                if (i > 0) line.append("   ")
                val start = line.length
                // EEEEE is the narrow (one-letter) day name.
                line.append(persian(day, "EEEEE")).append(' ')
                    .append(persian(day, "d"))
                // Spans run from this entry's start to its current end, and EXCLUSIVE_EXCLUSIVE
                // keeps later appends outside the bold and colour, including the next separator
                // and the following days.
                if (day == today) {
                    line.setSpan(
                        android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                        start, line.length,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    line.setSpan(
                        android.text.style.ForegroundColorSpan(
                            android.graphics.Color.parseColor("#4134E2"),
                        ),
                        start, line.length,
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
        }
    }

    /**
     * Formats [date] in the Persian calendar at Tehran time, turning any Latin
     * digits into Eastern Arabic ones. 0x06F0 is the offset between the two
     * digit blocks.
     */
    internal fun persian(date: LocalDate, pattern: String): String {
        // The ICU locale with calendar=persian gives Persian month and day names, and the zone is
        // pinned to Tehran to match the instant built below.
        val f = android.icu.text.SimpleDateFormat(
            pattern,
            android.icu.util.ULocale("fa_IR@calendar=persian"),
        ).apply { timeZone = android.icu.util.TimeZone.getTimeZone(tehran.id) }
        // Using noon of the day in Tehran leaves twelve hours on either side of the day boundary
        // when the formatter turns the instant back into a calendar day.
        val s = f.format(java.util.Date.from(date.atStartOfDay(tehran).plusHours(12).toInstant()))
        // Each ASCII digit is shifted into the U+06F0 block; for example, '5' (0x35) becomes 0x35
        // + 0x06F0 - 0x30 = U+06F5. All other characters pass through unchanged.
        return s.map { c -> if (c in '0'..'9') c + 0x06F0 - '0'.code else c }.joinToString("")
    }

    /**
     * Ongoing notice while dictation is listening: tapping it or "done" sends
     * [done], "cancel" sends [cancel].
     */
    fun listening(context: Context, done: PendingIntent, cancel: PendingIntent): Notification =
        Notification.Builder(context, Notifier.alwaysOnChannel(context))
            .setSmallIcon(R.drawable.ic_notify_face)
            .setColor(android.graphics.Color.parseColor("#4134E2"))
            .setContentTitle("دارم گوش می‌دم…")
            .setContentText("بگو چی کار برات بکنم؛ ساکت بشی خودم می‌فرستم.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .setContentIntent(done)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_notify_face),
                    "تموم", done,
                ).build(),
            )
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(context, R.drawable.ic_notify_face),
                    "لغو", cancel,
                ).build(),
            )
            .build()

    /**
     * Posts a request's state under ASK_ID, so the Working notice is replaced in place by the
     * Done, NeedsYou or Failed notice that follows it.
     */
    fun show(context: Context, state: AskState) {
        if (!Notifier.canPost(context)) return
        // Progress goes on the always-on channel and results go on the result channel, so each
        // notice takes that channel's settings.
        val channel = if (state is AskState.Working) {
            Notifier.alwaysOnChannel(context)
        } else {
            Notifier.resultChannel(context)
        }
        // A blank Done text falls back to a fixed line, and while working the notice shows the
        // typed request itself.
        val text = when (state) {
            is AskState.Working -> state.typed
            is AskState.Done -> state.text.ifBlank { "جوابت تو گفتگو آماده‌ست." }
            is AskState.NeedsYou -> state.text
            is AskState.Failed -> state.text
        }

        // Only Working sets only-alert-once, so repeated progress posts stay quiet while the final
        // result can alert. A session of zero or below opens chat with an empty conversation id.
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notify_face)
            .setColor(android.graphics.Color.parseColor("#4134E2"))
            .setContentTitle(askTitle(state))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setOnlyAlertOnce(state is AskState.Working)
            .setContentIntent(
                // Opens the conversation this answer belongs to, when there is one.
                Notifier.openIntent(
                    context,
                    (state as? AskState.Done)?.open ?: "chat",
                    ref = state.session.takeIf { it > 0 }?.toString() ?: "",
                    requestCode = 7002,
                ),
            )

        // Working is ongoing, with an indeterminate bar and no button. Every other state can be
        // dismissed and offers a reply button to ask again.
        if (state is AskState.Working) {
            notification.setOngoing(true).setProgress(0, 0, true)
        } else {
            // A Done whose open is "note" offers the Note action; every other state, including
            // NeedsYou and Failed, gets Chat.
            notification
                .setAutoCancel(true)
                .addAction(
                    action(
                        context,
                        if ((state as? AskState.Done)?.open == "note") AskAction.Note else AskAction.Chat,
                        if ((state as? AskState.Done)?.open == "note") "یادداشت دیگه…" else "پیام دیگه…",
                    ),
                )
        }
        context.getSystemService(NotificationManager::class.java).notify(ASK_ID, notification.build())
    }
}
