/*
 * Holds what the ask notice and its receiver share: the extra keys that carry a reply, the id
 * every ask notice reuses, and pure helpers. AskReceiver uses these to turn typed text into a
 * message, and AskNotice uses them for the week row and the titles.
 */
package ir.brasalio.present.feature.notify

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

// Ask the assistant from the shade without opening the app.

/** key of the typed text in the reply box */
internal const val KEY_TEXT = "present.ask.text"

/** which button was pressed — see [AskAction] */
internal const val EXTRA_WHAT = "present.ask.what"

/** Id shared by every ask notice, so each one replaces the last. */
const val ASK_ID = 7_002

internal val tehran: ZoneId = ZoneId.of("Asia/Tehran")

/**
 * What the typed line becomes as a message: note, event and reminder get a
 * prefix, chat goes as typed.
 */
fun askMessage(what: String, typed: String): String {
    // Trimming comes first, so "  hi  " is checked and sent as "hi", and input of only whitespace
    // counts as empty.
    val text = typed.trim()
    // Empty or overlong input sends nothing.
    if (text.isEmpty() || text.length > 3_900) return ""
    return when (what) {
        AskAction.Note.what -> "یادداشت کن: $text"
        AskAction.Event.what -> "به تقویمم اضافه کن: $text"
        AskAction.Remind.what -> "یه یادآوری برام بذار: $text"
        else -> text
    }
}

/**
 * The seven days from Saturday through Friday of the week that holds [today].
 */
fun weekOf(today: LocalDate): List<LocalDate> {
    // previousOrSame keeps a Saturday as the first day, while a Wednesday steps back three days.
    val sat = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
    return List(7) { sat.plusDays(it.toLong()) }
}

fun askTitle(state: AskState): String = when (state) {
    is AskState.Working -> "Cupi داره روش کار می‌کنه…"
    is AskState.Done -> "کار انجام شد"
    is AskState.NeedsYou -> "Cupi منتظر توئه"
    is AskState.Failed -> "کار انجام نشد"
}
