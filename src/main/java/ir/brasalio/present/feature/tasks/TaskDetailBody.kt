/*
 * Lays out the scrolling body of a task detail page inside a BoxScope, leaving room for a header
 * and a bottom area whose sizes the caller supplies. The header height arrives as MutableState and
 * the clock as MutableLongState, so reading them here makes this composable recompose whenever
 * either changes. Task data fills a top row of icon, title, optional date and state chip, then a
 * row of three equal tiles. The caller's content comes last, in the same column, so it scrolls
 * with everything above it.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.persianDigits

// Body of the task detail page: a scrolling column with the task's title, date, state
// chip, a row of duration, step count and amount tiles, followed by the given content.
@Composable
fun BoxScope.taskDetailBody(
    header: MutableState<Dp>,
    task: TaskRow,
    muted: Color,
    stepCount: String,
    bottom: Dp,
    content: @Composable ColumnScope.() -> Unit,
    now: MutableLongState,
) {
    // Only horizontal safe-drawing insets are applied here, because the vertical space comes from
    // header and bottom. For example, a 56.dp header gives 62.dp of top padding.
    Column(
        modifier =
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
            .padding(start = 14.dp, top = header.value + 6.dp, end = 14.dp, bottom = bottom + 40.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            TaskIcon(42.dp)
            // Weight 1f gives the title column whatever width the icon and chip leave, which keeps
            // the chip at the end of the row.
            Column(Modifier.weight(1f)) {
                Text(task.title, maxLines = 2, style = MaterialTheme.typography.titleMedium)
                // When createdAt is null, the date line is left out and the title stands alone.
                task.createdAt?.let { Text(dateTimeLabel(it), color = muted, style = MaterialTheme.typography.labelMedium) }
            }
            // The test tag lets UI tests find the state chip.
            TaskStateChip(task.state, Modifier.testTag("task-detail-state"), task.failureCode)
        }
        Spacer(Modifier.height(14.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Reading now.longValue ties the duration tile to the clock state, so each change
            // recomposes the tile and refreshes the value.
            val duration = taskDuration(task, now.longValue)
            // Each label and value pair becomes a tile with equal weight, so the three tiles split
            // the row width evenly. The third value is a fixed dash.
            listOf("مدت" to duration, "مرحله‌ها" to stepCount, "مبلغ" to "—").forEach { (label, value) ->
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerLow)
                        .border(0.8.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))
                        .padding(10.dp),
                ) {
                    Text(label, color = muted, style = MaterialTheme.typography.labelSmall)
                    // Every value, including the caller's stepCount, passes through persianDigits
                    // before it is shown.
                    Text(value.persianDigits(), style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // content runs in this Column's scope, so its items sit below the tiles and scroll with
        // them.
        content()
    }
}
