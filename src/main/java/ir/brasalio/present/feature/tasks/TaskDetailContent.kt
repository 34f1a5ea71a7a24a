/*
 * Renders the detail area for one selected task: its failure label, any pending question with
 * answer buttons, the list of steps with refresh and load-more controls, and a cancel button. All
 * state is hoisted. The caller owns every MutableState holder and passes it in. The tap handlers
 * receive those same holders plus the coroutine scope, so anything they change in rows, selection,
 * steps or the status texts shows up here on the next recomposition. Each button is disabled while
 * its matching loading flag is true.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.ShellIcon
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import kotlinx.coroutines.CoroutineScope

// Task detail section: the failure label, the question choices, the answer status,
// the steps list and the action buttons for a task.
@Composable
fun TaskDetailContent(
    task: TaskRow,
    muted: Color,
    source: TasksSource?,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    rows: MutableState<List<TaskRow>>,
    selected: MutableState<TaskRow?>,
    status: MutableState<String>,
    steps: MutableState<List<TaskStep>>,
    stepsLoading: MutableState<Boolean>,
    stepsStatus: MutableState<String>,
    answerStatus: MutableState<String>,
    after: MutableState<Long?>,
) {
    // A failed or placement-unknown task shows a readable failure label.
    if (task.state == "fail" || task.failureCode == "PLACEMENT_OUTCOME_UNKNOWN") {
        Text(
            text = taskFailureLabel(task.failureCode),
            style = MaterialTheme.typography.bodyMedium,
            color = muted,
        )
    }

    // A task waiting on a question shows the prompt and one button per choice.
    val question = task.question
    // All three checks must pass, so a task in the ask state but with no source shows no prompt at
    // all. Inside the block, question and source are narrowed to non-null for the handler call.
    if (task.state == "ask" && question != null && source != null) {
        Text(
            text = question.prompt,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        // Each tap hands the handler the tapped choice together with the task, the shared rows and
        // selection, and both status holders. All choice buttons share the single loading flag.
        question.choices.forEach { choice ->
            OutlinedButton(
                onClick = { onChoiceTapped(scope, loading, source, task, choice, rows, selected, answerStatus, status) },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(13.dp),
                border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Text(text = choice.label, style = MaterialTheme.typography.titleSmall)
            }
        }
        // The answer status is shown only inside the ask block, so once the task leaves the ask
        // state this text is hidden even if it is still non-empty.
        if (answerStatus.value.isNotEmpty()) {
            Text(text = answerStatus.value)
        }
    }

    // Steps header with a refresh button, then the step list or its status.
    Row(
        modifier = Modifier.padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "مرحله‌ها",
            style = MaterialTheme.typography.labelLarge,
            color = muted,
            modifier = Modifier.weight(1f),
        )
        // Refresh is disabled when there is no source or while steps are loading. It also receives
        // `after`, alongside the steps list and its status.
        TextButton(
            onClick = { onRefreshTapped(scope, source, task, stepsLoading, steps, after, stepsStatus, rows, selected, status) },
            enabled = source != null && !stepsLoading.value,
        ) {
            Text(text = "به‌روزرسانی مرحله‌ها", style = MaterialTheme.typography.labelLarge, color = muted)
        }
    }
    if (stepsStatus.value.isNotEmpty()) {
        Text(text = stepsStatus.value, style = MaterialTheme.typography.bodySmall, color = muted)
    }
    // This text shows only while loading with an empty list, so steps already shown stay visible
    // during a refresh instead of being replaced by this text.
    if (stepsLoading.value && steps.value.isEmpty()) {
        Text(text = "در حال دریافت مرحله‌ها…", style = MaterialTheme.typography.bodySmall, color = muted)
    }
    // The empty-list text needs all three conditions. For example, a finished fetch that left a
    // status message shows that message instead of this text.
    if (!stepsLoading.value && stepsStatus.value.isEmpty() && steps.value.isEmpty()) {
        Text(text = "مرحله‌ای ثبت نشده است.", style = MaterialTheme.typography.bodySmall, color = muted)
    }
    steps.value.forEach { s ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Every step gets the same check icon. Only the outcome "ok" gets the ok tint; any
            // other outcome, such as "fail", gets the muted color.
            ShellIcon(
                icon = PresentIcon.Check,
                tint = if (s.outcome == "ok") PresentTokens.ok else muted,
                size = 16.dp,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = taskStepLabel(s), style = MaterialTheme.typography.titleSmall)
                // Copying createdAt into a local lets the null check narrow it for clockLabel.
                val at = s.createdAt
                if (at != null) {
                    Text(
                        text = clockLabel(at),
                        style = MaterialTheme.typography.labelSmall,
                        color = muted,
                    )
                }
            }
        }
    }

    // When `after` is set, more steps can be loaded from it.
    if (after.value != null) {
        // Unlike refresh, this button is enabled only by stepsLoading and does not check source,
        // which is passed through as nullable.
        TextButton(
            onClick = { onAfterTapped(after, scope, source, task, stepsLoading, steps, stepsStatus, rows, selected, status) },
            enabled = !stepsLoading.value,
        ) { Text("ادامه‌ی مرحله‌ها") }
    }

    // Cancel is offered only for the run, ask and ok states and only when a source exists, so a
    // failed task never shows it.
    if (task.state in setOf("run", "ask", "ok") && source != null) {
        OutlinedButton(
            onClick = { onCancelTapped(scope, loading, source, task, rows, selected, status) },
            enabled = !loading.value,
            shape = RoundedCornerShape(13.dp),
            border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Text(text = "لغو تسک", style = MaterialTheme.typography.titleSmall, color = muted)
        }
    }
}
