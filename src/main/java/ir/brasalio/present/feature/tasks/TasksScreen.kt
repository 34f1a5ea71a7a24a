/*
 * Shows a list of tasks loaded from an optional source and, when one is selected, a detail page
 * with that task's steps. TasksScreen keeps all state in remembered holders and hands them to
 * loadTasks, loadSteps and the item composables, which write into them, so the screen recomposes
 * from their values. The list reloads when the source, the reload counter or refreshKey changes.
 * Step state is keyed by the selected task's id, so choosing another task starts it afresh.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.LocalPageInsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Keeps the task state, starts the loading effects and draws the task list and the selected task's detail.
// All list state is reset when the source changes.
@Composable
fun TasksScreen(source: TasksSource? = null, refreshKey: Int = 0, onOpenLive: ((TaskRow) -> Unit)? = null) {
    val rows = remember(source) { mutableStateOf(emptyList<TaskRow>()) }
    val before = remember(source) { mutableStateOf<Long?>(null) }
    val selectedTask = remember(source) { mutableStateOf<TaskRow?>(null) }
    val loading = remember(source) { mutableStateOf(false) }
    val status = remember(source) { mutableStateOf("") }
    // reload is a counter and is passed to the title item; bumping it changes a key of the effect
    // below and restarts the task load. Because it is remembered with the source, a new source
    // resets it to zero.
    val reload = remember(source) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Any key change cancels this effect and launches it again, so a load still running for the
    // old keys is dropped rather than finishing.
    LaunchedEffect(source, reload.intValue, refreshKey) { loadTasks(source, status, loading, rows, before, selectedTask, null) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val insets = LocalPageInsets.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("feature-tasks"),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = insets.top, bottom = insets.bottom + 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "title") { TasksTitle(reload, loading, muted) }
        if (status.value.isNotEmpty()) item(key = "status") { Text(status.value, color = muted) }

        // The loading line appears only while no row exists, so loading with rows already shown
        // keeps those rows on screen without it.
        if (loading.value && rows.value.isEmpty()) {
            item(key = "loading") {
                Text(
                    "در حال دریافت تسک\u200cها…",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // All three conditions must hold, so an empty list with status text set shows only that
        // text and not this placeholder.
        if (!loading.value && status.value.isEmpty() && rows.value.isEmpty()) {
            item(key = "empty") {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("هنوز تسکی انجام نشده", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "هر کاری که Cupi برات انجام بده اینجا ثبت می\u200cشه.",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Row ids must be unique across the loaded rows, because LazyColumn rejects duplicate
        // keys.
        items(rows.value, key = { it.id }) { row ->
            TaskListItem(row, onOpenLive, selectedTask, muted)
        }

        if (before.value != null) {
            // The item gets the same holders the first load writes into, so its work lands in the
            // same list and status.
            item { TaskBeforeItem(before, scope, source, status, loading, rows, selectedTask) }
        }
    }

    val task = selectedTask.value
    if (task != null) {
        // Keying on task.id and source means a different task or source starts with empty steps
        // and cleared statuses.
        val steps = remember(task.id, source) { mutableStateOf(emptyList<TaskStep>()) }
        val after = remember(task.id, source) { mutableStateOf<Long?>(null) }
        val stepsLoading = remember(task.id, source) { mutableStateOf(false) }
        val stepsStatus = remember(task.id, source) { mutableStateOf("") }
        val answerStatus = remember(task.id, source) { mutableStateOf("") }

        LaunchedEffect(source, task.id) {
            loadSteps(source, task, stepsLoading, steps, after, stepsStatus, rows, selectedTask, status, null)
        }
        TaskDetailPage(
            task = task,
            stepCount = if (after.value != null) "${steps.value.size}+" else steps.value.size.toString(),
            onClose = { selectedTask.value = null },
        ) {
            TaskDetailContent(
                task, muted, source, scope, loading, rows, selectedTask, status,
                steps, stepsLoading, stepsStatus, answerStatus, after,
            )
        }
    }
}

internal val solarMonths =
    listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")

// The title row with the refresh button, which bumps the reload counter; disabled while a load runs.
@Composable
private fun TasksTitle(reload: MutableIntState, loading: MutableState<Boolean>, muted: Color) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("تسک‌ها", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = { reload.intValue += 1 }, enabled = !loading.value) {
            Text("به‌روزرسانی", color = muted, style = MaterialTheme.typography.labelLarge)
        }
    }
}

// One task of the list; a tap selects it, and a live task also offers its live view.
@Composable
internal fun TaskListItem(row: TaskRow, onOpenLive: ((TaskRow) -> Unit)?, selectedTask: MutableState<TaskRow?>, muted: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .clickable { selectedTask.value = row }
            .padding(10.dp)
            .testTag("task-${row.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TaskIcon(36.dp)
        Column(Modifier.weight(1f)) {
            Text(row.title, maxLines = 2, style = MaterialTheme.typography.titleSmall)
            row.createdAt?.let { Text(dateTimeLabel(it), color = muted, style = MaterialTheme.typography.labelSmall) }
        }
        if (row.live != null && onOpenLive != null) {
            TextButton(onClick = { onOpenLive(row) }) { Text("زنده", style = MaterialTheme.typography.labelLarge) }
        }
        TaskStateChip(row.state, code = row.failureCode)
    }
}

// Loads the page of older tasks before the current cursor into the same holders.
@Composable
private fun TaskBeforeItem(
    before: MutableState<Long?>,
    scope: CoroutineScope,
    source: TasksSource?,
    status: MutableState<String>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<TaskRow>>,
    selectedTask: MutableState<TaskRow?>,
) {
    TextButton(
        onClick = { before.value?.let { cursor -> scope.launch { loadTasks(source, status, loading, rows, before, selectedTask, cursor) } } },
        enabled = !loading.value,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("بیشتر", style = MaterialTheme.typography.labelLarge) }
}
