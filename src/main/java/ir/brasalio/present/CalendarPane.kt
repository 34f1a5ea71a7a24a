/*
 * Shows a quick-add calendar pane: a title with today's date, a row of that week's days with today
 * highlighted, and two chips that switch between adding a calendar note and an alarm reminder. The
 * chosen mode sets the input hint and the kind tag that askMessage receives along with the typed
 * text.
 */
package ir.brasalio.present

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.feature.notify.AskNotice.persian
import ir.brasalio.present.feature.notify.askMessage
import ir.brasalio.present.feature.notify.weekOf
import java.time.LocalDate
import java.time.ZoneId

@Composable
internal fun CalendarPane(close: () -> Unit) {
    // Remembered without keys, so the date is read only once while the pane stays composed and
    // does not roll over at midnight; the week below is keyed on it and is likewise built once.
    val today = remember { LocalDate.now(tehran) }
    val week = remember(today) { weekOf(today) }
    // False means calendar-note mode and true means reminder mode; this one flag drives the chip
    // selection, the hint and the message kind.
    var reminder by remember { mutableStateOf(false) }

    Title("امروز ${persian(today, "EEEE d MMMM")}")
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        for (d in week) {
            val isToday = d == today
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    persian(d, "EEEEE"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(4.dp))
                // Non-today cells keep the same 34dp box with a transparent fill, so every day
                // occupies equal width and the SpaceBetween row stays evenly aligned.
                Box(
                    Modifier
                        .size(34.dp)
                        .background(if (isToday) PresentTokens.accent else Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        persian(d, "d"),
                        color = if (isToday) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }

    // Each chip sets the flag to a fixed value rather than toggling it, so tapping the already
    // selected chip leaves the mode unchanged.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = !reminder,
            onClick = { reminder = false },
            label = { Text("یادداشت روی تقویم") },
        )
        FilterChip(
            selected = reminder,
            onClick = { reminder = true },
            label = { Text("یادآوری زنگ‌دار") },
        )
    }

    val hint =
        if (reminder) "مثلاً «فردا ساعت ۸ قرص‌هام»" else "مثلاً «پنجشنبه ساعت ۶ کلاس زبان»"
    // The message lambda reads the flag when it runs, so it tags the raw text "remind" or "cal"
    // according to whichever chip is selected at that moment.
    AskPane(
        title = null,
        hint = hint,
        button = "اضافه کن",
        close = close,
        focus = false,
        message = { raw -> askMessage(if (reminder) "remind" else "cal", raw) },
    )
}
