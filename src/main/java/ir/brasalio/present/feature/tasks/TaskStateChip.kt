/*
 * Formats timestamps as Tehran-time labels on the Persian calendar, and draws small task visuals:
 * a rounded icon tile and a colored state chip. Each label call builds a fresh Calendar through
 * solar, so no calendar state is shared between calls. dateTimeLabel reuses clockLabel for its
 * time part. TaskStateChip chooses one color from the state string and uses it for both the text
 * and a faint pill fill.
 */
package ir.brasalio.present.feature.tasks

import android.icu.util.Calendar
import android.icu.util.TimeZone
import android.icu.util.ULocale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.ShellIcon
import ir.brasalio.present.core.designsystem.persianDigits
import java.util.Locale

/**
 * Resolved once when the file loads and shared by every solar call.
 */
private val tehranZone = TimeZone.getTimeZone("Asia/Tehran")
// Persian (solar hijri) calendar in Tehran time.
private fun solar(millis: Long): Calendar = Calendar.getInstance(tehranZone, ULocale("fa_IR@calendar=persian")).apply { timeInMillis = millis }
/**
 * Locale.ROOT makes format emit ASCII digits whatever the device locale; for example, 9:05 becomes
 * "09:05" before persianDigits.
 */
internal fun clockLabel(millis: Long): String {
    val c = solar(millis)
    return "%02d:%02d".format(Locale.ROOT, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).persianDigits()
}
internal fun dateTimeLabel(millis: Long): String {
    val c = solar(millis)
    // Calendar.MONTH counts from zero, so the first month reads solarMonths[0].
    return "${c.get(Calendar.DAY_OF_MONTH).toString().persianDigits()} ${solarMonths[c.get(Calendar.MONTH)]} ساعت ${clockLabel(millis)}"
}

@Composable
internal fun TaskIcon(size: Dp) {
    // The tile is clipped before the background so the fill follows the rounded corners; a 40.dp
    // tile holds a 22.dp glyph.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) { ShellIcon(PresentIcon.Bag, MaterialTheme.colorScheme.onPrimary, size = size * 0.55f) }
}

@Composable
internal fun TaskStateChip(state: String, modifier: Modifier = Modifier, code: String = "") {
    val color = taskStateColor(state)
    // The fill is the text color at 14% alpha, so each state's chip is a tinted version of its own
    // text color.
    Text(
        taskStateLabel(state, code).persianDigits(),
        color = color,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
        modifier = modifier.clip(CircleShape).background(color.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** The colour of a task state. */
@Composable
internal fun taskStateColor(state: String): Color = when (state) {
    // Unlisted states fall back to onSurfaceVariant.
    "done" -> PresentTokens.ok
    "fail" -> PresentTokens.bad
    "placing", "run" -> MaterialTheme.colorScheme.primary
    "ok", "ask" -> PresentTokens.wait
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}
