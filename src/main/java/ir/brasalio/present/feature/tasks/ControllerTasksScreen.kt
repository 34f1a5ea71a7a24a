/*
 * Shows a task list with a title row, a refresh button, a status line and a button for loading
 * more. The list data, loading flag, status text and paging cursor live in remembered state
 * holders that are handed to loadTasks, so the UI redraws from whatever it writes into them. A
 * first page loads whenever the controller's task source or the refresh counter changes. Later
 * pages are requested with the stored cursor and appended.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
@Suppress("FunctionName")
internal fun TasksScreen(
    controller: AppController,
) {
    // `refresh` bumps on manual refresh and reloads the list.
    val refresh = remember { mutableIntStateOf(0) }
    // These four holders are passed into every loadTasks call, so the initial load and the paging
    // loads share and update the same state.
    val rows = remember { mutableStateOf(emptyList<TaskRow>()) }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val before = remember { mutableStateOf<Long?>(null) }
    val scope = rememberCoroutineScope()
    val source = controller.tasks
    val selected = remember { mutableStateOf<TaskRow?>(null) }
    val steps = remember { mutableStateOf(emptyList<TaskStep>()) }
    val after = remember { mutableStateOf<Long?>(null) }
    val stepsLoading = remember { mutableStateOf(false) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // Keyed on both the source and the counter, so either change cancels any running load and
    // restarts it. The null cursor replaces the list rather than extend it.
    LaunchedEffect(source, refresh.intValue) {
        withContext(Dispatchers.Default) { loadTasks(source, status, loading, rows, before, selected, null) }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 2.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "تسک‌ها",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Disabled while loading.value is true, so a reload cannot be requested during an
                // active load.
                TextButton(
                    onClick = { refresh.intValue += 1 },
                    enabled = !loading.value,
                ) {
                    Text(
                        "به‌روزرسانی",
                        color = muted,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        // Renders status.value directly with no formatting, so the text shown is whatever loadTasks
        // last stored.
        item {
            Text(
                text = status.value,
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The loaded rows; a tap selects the row's task.
        items(rows.value, key = { it.id }) { row -> TaskListItem(row, null, selected, muted) }

        // Loads the next page of older tasks, starting at the current `before` cursor.
        item {
            TextButton(
                onClick = {
                    before.value?.let { cursor ->
                        scope.launch {
                            loadTasks(source, status, loading, rows, before, selected, cursor)
                        }
                    }
                },
                enabled = !loading.value,
            ) {
                Text(
                    "بیشتر",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
