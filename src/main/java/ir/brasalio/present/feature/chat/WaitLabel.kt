/*
 * Chooses which party a run is waiting on and turns it into a Persian status label that includes
 * the elapsed seconds.
 */
package ir.brasalio.present.feature.chat

import ir.brasalio.present.core.designsystem.persianDigits

// On the user's turn the wait is on them; otherwise a leftover You stage
// falls back to waiting on the site.
fun runWait(stage: RunWait, userTurn: Boolean) = when {
    userTurn -> RunWait.You
    stage == RunWait.You -> RunWait.Site
    else -> stage
}

fun waitLabel(wait: RunWait, seconds: Long): String {
    val name = when (wait) {
        RunWait.Thinking -> "Cupi داره فکر می\u200cکنه"
        RunWait.Site -> "منتظر جواب سایت"
        RunWait.You -> "منتظر توست"
    }
    // Negative seconds are clamped to zero, and persianDigits is applied to the whole label, count
    // included.
    return "$name · ${seconds.coerceAtLeast(0)} ثانیه".persianDigits()
}
