/*
 * Finds the task row that is currently running and shows it in a detail sheet, refreshing it on a
 * fixed cycle. liveTask chooses the row, preferring the requested run and falling back to any live
 * row. LiveTaskDetails runs a polling loop keyed on the source and run id. Each tick lists rows,
 * picks one through liveTask, then fetches that row's steps into Compose state, which the header,
 * the current-step line and the expandable step list all read.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.ShellIcon
import ir.brasalio.present.core.designsystem.persianDigits

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** The most truthful live row: the requested run if it is live, else the first live row. */
fun liveTask(rows: List<TaskRow>, runId: Long?): TaskRow? {
    // A null runId skips the id match; with live run ids 7 and 9 and runId 9, the second row is
    // chosen.
    val byId = runId?.let { id -> rows.firstOrNull { it.live?.runId == id } }
    // With runId 4 nothing matches by id, so the row with run 7 wins; a list with no live rows
    // gives null.
    return byId ?: rows.firstOrNull { it.live != null }
}

/** The live-run panel for the detail sheet. Polls every 3 seconds. */
@Composable
fun ColumnScope.LiveTaskDetails(source: TasksSource?, runId: Long?) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Reset when the sheet re-opens for another source — never flash a stale row.
    var task by remember(source) { mutableStateOf<TaskRow?>(null) }
    var steps by remember(source) { mutableStateOf(emptyList<TaskStep>()) }
    // Not keyed on source, so the expanded or collapsed choice carries over when the source
    // changes while this composable stays shown.
    var stepsOpen by remember { mutableStateOf(false) } // a fresh sheet starts collapsed
    // A change of source or runId cancels the running loop and starts a new one, so only one poll
    // writes the state at a time.
    LaunchedEffect(source, runId) {
        if (source == null) return@LaunchedEffect
        while (true) {
            // A transient failure never ends live polling — the next 3s tick still works.
            try {
                val found = liveTask(source.list().rows, runId)
                task = found
                // Steps are fetched only after the list succeeds; if this call throws, task is
                // already new while steps keeps the previous tick's trail.
                steps = found?.let { source.steps(it.id).rows } ?: emptyList()
            } catch (e: CancellationException) {
                // Rethrown so that leaving composition or a key change really stops the loop
                // instead of being swallowed by the general catch below.
                throw e
            } catch (e: Exception) {
                // transient: keep the last shown state, poll again on the next tick
            }
            // This suspension is also where a successful tick is cancelled.
            delay(3_000L)
        }
    }
    // Copied to a local because a delegated var cannot be smart-cast to non-null.
    val current = task
    // Before the first successful poll, or whenever no row is live, only the fixed title is drawn.
    if (current == null) {
        Text("Cupi روی این گوشی کار می‌کند", style = MaterialTheme.typography.titleSmall)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(current.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, modifier = Modifier.weight(1f))
        // Counts the fetched steps; the whole label then has its digits converted.
        val toggleLabel = "مرحله‌ها: " + steps.size
        Text(
            toggleLabel.persianDigits(),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .clickable(role = Role.Button) { stepsOpen = !stepsOpen }
                .padding(horizontal = 6.dp, vertical = 2.dp)
                .testTag("live-task-steps-toggle"),
        )
    }
    current.live?.let { live ->
        Text(
            liveStepLabel(live),
            style = MaterialTheme.typography.bodyMedium,
            color = muted,
            modifier = Modifier.padding(top = 4.dp).testTag("live-task-step"),
        )
    }
    if (stepsOpen) {
        // Bounded height: a long trail scrolls inside instead of growing the sheet.
        Column(
            modifier = Modifier.fillMaxWidth()
                .heightIn(max = 150.dp)
                .verticalScroll(rememberScrollState())
                .padding(top = 6.dp),
        ) {
            // An empty trail shows a fixed note rather than a blank box.
            if (steps.isEmpty()) {
                Text("مرحله‌ای ثبت نشده است.", style = MaterialTheme.typography.bodySmall, color = muted)
            }
            steps.forEach { step ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(vertical = 3.dp),
                ) {
                    ShellIcon(
                        PresentIcon.Check,
                        tint = if (step.outcome == "ok") PresentTokens.ok else muted,
                        size = 14.dp,
                    )
                    Text(taskStepLabel(step), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
