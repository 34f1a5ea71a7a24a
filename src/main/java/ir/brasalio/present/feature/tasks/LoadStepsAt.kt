/*
 * Loads a later page of steps by delegating to loadSteps with a caller-supplied cursor, using the
 * same shared state as loadFirstSteps.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.runtime.MutableState

/** Loads the step page that follows the given cursor. */
internal suspend fun loadStepsAt(
    cursor: Long,
    source: TasksSource?,
    task: TaskRow,
    stepsLoading: MutableState<Boolean>,
    steps: MutableState<List<TaskStep>>,
    after: MutableState<Long?>,
    stepsStatus: MutableState<String>,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<String>,
) {
    // The cursor moves from the first parameter to the last argument, and the other arguments keep
    // the order that loadFirstSteps uses.
    loadSteps(source, task, stepsLoading, steps, after, stepsStatus, rows, selected, status, cursor)
}
