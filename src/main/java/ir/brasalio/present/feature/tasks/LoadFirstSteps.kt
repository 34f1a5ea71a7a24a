/*
 * Starts the step list for a task by delegating to loadSteps with no cursor, which asks for the
 * first page.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.runtime.MutableState

/** Loads the first step page for one task. */
internal suspend fun loadFirstSteps(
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
    // The null final argument is the only difference from loadStepsAt, which passes an explicit
    // cursor. Every state holder is forwarded unchanged.
    loadSteps(source, task, stepsLoading, steps, after, stepsStatus, rows, selected, status, null)
}
