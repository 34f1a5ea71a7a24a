/*
 * Pure scheduling and formatting helpers with no stored state: they turn events into sorted
 * reminders and minutes into relative text.
 */
package ir.brasalio.present.feature.notify

/**
 * زمان‌بندی یادآوری‌ها را محاسبه می‌کند (خالص):
 * برای هر رویدادِ آینده در بازهٔ horizonMs، یک یادآوری در (شروع − N دقیقه)
 * یا حداقل یک ثانیه بعد از همین لحظه می‌سازد.
 */
fun planReminders(
    events: List<ReminderEvent>,
    leadMinutes: Int,
    nowMs: Long,
    horizonMs: Long = 2 * 24 * 60 * MINUTE,
): List<Reminder> =
    events
        .filter { it.startMs > nowMs && it.startMs <= nowMs + horizonMs }
        .distinctBy { it.startMs to it.title }
        .map {
            // Including the lead in the key gives new keys when the lead changes, so the fired set
            // does not block them. For a start 10 minutes away with a lead of 15, start minus 15
            // minutes is already past, so the trigger becomes nowMs + 1000.
            Reminder(
                key = "${it.startMs}:${it.title.hashCode()}:$leadMinutes",
                title = it.title,
                startMs = it.startMs,
                triggerMs = maxOf(it.startMs - leadMinutes * MINUTE, nowMs + 1000),
            )
        }
        .sortedBy { it.triggerMs }

/** زمانِ نسبیِ فارسیِ یک رویداد نسبت به «الان». */
fun relativeStart(minutes: Long): String = when {
    // Zero or negative takes the first branch, 45 the second, 90 the third with 1 and 30, and 120
    // the last with 2.
    minutes < 1 -> "\u0627\u0644\u0627\u0646 \u0634\u0631\u0648\u0639 \u0645\u06cc\u200c\u0634\u0647"
    minutes < 60 -> "$minutes \u062f\u0642\u06cc\u0642\u0647 \u062f\u06cc\u06af\u0647"
    minutes % 60 != 0L -> "${minutes / 60} \u0648 ${minutes % 60} \u062f\u0642\u06cc\u0642\u0647 \u062f\u06cc\u06af\u0647"
    else -> "${minutes / 60} \u0633\u0627\u0639\u062a \u062f\u06cc\u06af\u0647"
}

/**
 * The default horizon of 2 * 24 * 60 minutes is 48 hours.
 */
private const val MINUTE = 60_000L
