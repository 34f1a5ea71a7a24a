/*
 * Maps chat events to session-tagged ask states, builds a note title and escaped HTML body from
 * text, and orders and labels task rows by state.
 */
package ir.brasalio.present

import ir.brasalio.present.feature.chat.ChatEvent
import ir.brasalio.present.feature.notify.AskState
import ir.brasalio.present.feature.tasks.TaskRow

/**
 * Done text is trimmed and capped at 700 chars, blank failure or cancel text falls back to fixed
 * messages, and other events give null.
 */
fun askOutcome(event: ChatEvent, session: Long): AskState? = when (event) {
    is ChatEvent.Done -> AskState.Done(event.text.trim().take(700), session)
    is ChatEvent.Failed -> AskState.Failed(event.text.ifBlank { "Cupi نتونست این کار رو تموم کنه." }, session)
    is ChatEvent.Cancelled -> AskState.Failed(event.text.ifBlank { "کار متوقف شد." }, session)
    is ChatEvent.TaskQuestion -> AskState.NeedsYou(event.question?.prompt?.let { "یه سؤال داره: $it" } ?: "یه سؤال داره؛ بزن تا جواب بدی.", session)
    is ChatEvent.BrowserCall -> AskState.NeedsYou("برای ادامه باید توی برنامه باشی؛ بزن تا Cupi ادامه بده.", session)
    else -> null
}

/**
 * Trimming first skips leading blank lines, and empty input yields an empty title rather than
 * throwing.
 */
fun quickNoteTitle(text: String): String = text.trim().lineSequence().first().trim().take(60)

/**
 * & is escaped first so the entities made for < and > aren't escaped twice, e.g. "a<b" becomes
 * <p>a&lt;b</p>.
 */
fun noteHtml(text: String): String =
    "<p>" + text.trim()
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\n", "<br>") + "</p>"

// Tasks waiting on the user first, then running ones, newest first within each group.
fun quickTasks(rows: List<TaskRow>, limit: Int = 6): List<TaskRow> {
    // Unlisted states, such as done or fail, rank 2 and sort last.
    val rank = mapOf("ask" to 0, "ok" to 0, "placing" to 1, "run" to 1)
    val byRank = compareBy<TaskRow> { rank[it.state] ?: 2 }
    // Swapping a and b sorts descending, and rows with no timestamps count as 0, so they come last
    // in their group.
    return rows.sortedWith(byRank.then { a, b -> (b.updatedAt ?: b.createdAt ?: 0L)
        .compareTo(a.updatedAt ?: a.createdAt ?: 0L) }).take(limit)
}

/**
 * Unknown states give an empty label.
 */
fun quickTaskState(state: String): String = when (state) {
    "ask" -> "منتظر جواب توئه"
    "ok" -> "منتظر تأیید توئه"
    "run" -> "در حال انجامه"
    "done" -> "انجام شد"
    "fail" -> "انجام نشد"
    "cancel" -> "متوقف شد"
    "placing" -> "داره ثبت می‌کنه"
    else -> ""
}
