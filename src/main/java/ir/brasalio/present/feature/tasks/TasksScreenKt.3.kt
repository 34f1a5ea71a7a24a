/*
 * Connects task-screen actions to coroutines: each helper takes the caller's scope and Compose
 * state holders, sometimes sets a loading flag at once, then launches a suspend loader that gets
 * the same holders. Rows, the selected row and the status values are passed to every loader, so
 * all actions share that state.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun submitChoice(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    source: TasksSource,
    task: TaskRow,
    choice: TaskChoice,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    answerStatus: MutableState<TaskStatus?>,
    status: MutableState<AsyncStatus>
) {
    // The flag is already set when this call returns, before the coroutine starts; answerTask also
    // gets the loading holder.
    setLoading(loading, true)
    scope.launch { answerTask(source, task, choice, rows, selected, answerStatus, status, loading) }
}

private fun openSteps(
    scope: CoroutineScope,
    source: TasksSource,
    task: TaskRow,
    stepsLoading: MutableState<Boolean>,
    steps: MutableState<List<TaskRow>>,
    after: MutableState<Long?>,
    stepsStatus: MutableState<AsyncStatus>,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<AsyncStatus>
) {
    // No flag is set here; the stepsLoading holder goes to loadSteps instead.
    scope.launch {
        loadSteps(source, task, stepsLoading, steps, after, stepsStatus, rows, selected, status)
    }
}

private fun loadMoreSteps(
    after: MutableState<Long?>,
    scope: CoroutineScope,
    source: TasksSource,
    task: TaskRow,
    stepsLoading: MutableState<Boolean>,
    steps: MutableState<List<TaskRow>>,
    stepsStatus: MutableState<AsyncStatus>,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<AsyncStatus>
) {
    // When readAfter gives null, nothing is launched; the cursor is read now, before launch, and
    // the coroutine uses that value.
    val cursor = readAfter(after) ?: return
    scope.launch {
        loadStepsPage(cursor, source, task, stepsLoading, steps, after, stepsStatus, rows, selected, status)
    }
}

private fun refreshTasks(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    source: TasksSource,
    task: TaskRow,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<AsyncStatus>
) {
    // As in submitChoice, loading is set before the launch, and reloadTasks gets the holder.
    setLoading(loading, true)
    scope.launch {
        reloadTasks(source, task, rows, selected, status, loading)
    }
}
