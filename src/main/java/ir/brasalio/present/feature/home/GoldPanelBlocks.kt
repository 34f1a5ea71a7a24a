/*
 * Lays out a list of metrics in two styles from one list: the first three items become an
 * equal-width tile row and any others become stacked rows. The given accent color tints the tile
 * backgrounds and colors the row values, while labels and units use the theme's muted color. Both
 * parts show values through LiveValue, and rows may also show a signed change.
 */
package ir.brasalio.present.feature.home

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/** A metric value in bold that fades over to its new text when it changes. */
@Composable
internal fun LiveValue(value: String, fontSize: TextUnit, color: Color = Color.Unspecified) {
    Crossfade(value, label = "liveValue") { shown ->
        Text(shown, color = color, fontSize = fontSize, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

// Draws the first three metrics as side-by-side tiles and the rest as a list of rows with dividers.
@Composable
internal fun GoldPanelBlocks(items: List<MetricItem>, accent: Color) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // take(3) lets fewer items through untouched, and each tile has weight 1f, so two items
        // get half the width each; an empty list leaves an empty Row.
        items.take(3).forEach { item ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.07f))
                    .padding(horizontal = 10.dp, vertical = 9.dp),
            ) {
                Text(item.label, color = muted, fontSize = 10.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                LiveValue(item.value, 15.sp)
                // A blank unit skips the unit line, so that tile ends up shorter.
                if (item.unit.isNotBlank()) {
                    Text(item.unit, color = muted, fontSize = 10.sp, maxLines = 1)
                }
            }
        }
    }
    // With three or fewer items drop(3) is empty, so no rows or dividers are drawn.
    val rest = items.drop(3)
    // The index check puts dividers only between rows, so four rows get three dividers.
    rest.forEachIndexed { i, item ->
        if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.label, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                if (item.unit.isNotBlank()) {
                    Text(item.unit, color = muted, fontSize = 10.5.sp)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                LiveValue(item.value, 14.sp, color = accent)
                // A null delta shows nothing, and zero counts as a rise; -2.5 gets the down arrow
                // and color, with abs handing 2.5 to money.
                item.delta?.let { d ->
                    val col = if (d >= 0) PanelUp else PanelDown
                    val arrow = if (d >= 0) "▲" else "▼"
                    Text("$arrow ${money(abs(d))}%", color = col, fontSize = 10.5.sp)
                }
            }
        }
    }
}
