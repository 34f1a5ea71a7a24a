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

internal fun onChoiceTapped(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    source: TasksSource,
    task: TaskRow,
    choice: TaskChoice,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    answerStatus: MutableState<String>,
    status: MutableState<String>
) {
    // The flag is already set when this call returns, before the coroutine starts; answerTask also
    // gets the loading holder.
    loading.value = true
    scope.launch { answerTask(source, task, choice, rows, selected, answerStatus, status, loading) }
}

internal fun onRefreshTapped(
    scope: CoroutineScope,
    source: TasksSource?,
    task: TaskRow,
    stepsLoading: MutableState<Boolean>,
    steps: MutableState<List<TaskStep>>,
    after: MutableState<Long?>,
    stepsStatus: MutableState<String>,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<String>
) {
    // No flag is set here; the stepsLoading holder goes to loadFirstSteps instead.
    scope.launch {
        loadFirstSteps(source, task, stepsLoading, steps, after, stepsStatus, rows, selected, status)
    }
}

internal fun onAfterTapped(
    after: MutableState<Long?>,
    scope: CoroutineScope,
    source: TasksSource?,
    task: TaskRow,
    stepsLoading: MutableState<Boolean>,
    steps: MutableState<List<TaskStep>>,
    stepsStatus: MutableState<String>,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<String>
) {
    // When after holds null, nothing is launched; the cursor is read now, before launch, and
    // the coroutine uses that value.
    val cursor = after.value ?: return
    scope.launch {
        loadStepsAt(cursor, source, task, stepsLoading, steps, after, stepsStatus, rows, selected, status)
    }
}

internal fun onCancelTapped(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    source: TasksSource,
    task: TaskRow,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<String>
) {
    // As in onChoiceTapped, loading is set before the launch, and cancelTask gets the holder.
    loading.value = true
    scope.launch {
        cancelTask(source, task, rows, selected, status, loading)
    }
}
