/*
 * Builds a composable pane that fetches task rows off the main thread and keeps them in remembered
 * state that drives which hint or list is shown. Tapping a row or the button opens a screen
 * through a launch intent and then calls close.
 */
package ir.brasalio.present

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.feature.notify.Notifier
import ir.brasalio.present.feature.tasks.TaskRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the task list in the background, shows the list or a hint for the current
// state, and offers a button to open the tasks screen.
@Composable
internal fun TasksPane(close: () -> Unit) {
    val context = LocalContext.current
    // Null means the load has not finished. A non-null list, even an empty one, means it has.
    var rows by remember { mutableStateOf<List<TaskRow>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the load runs once when the pane enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            // If sources returns null, checkNotNull throws IllegalStateException. The generic
            // catch below turns that into the failed hint.
            val sources = checkNotNull(NotifyBackground.sources(context))
            // The load runs on the IO dispatcher. The state write on the next line happens back in
            // the effect's own context.
            val list = withContext(Dispatchers.IO) { NotifyBackground.loadTasks(sources) }
            rows = quickTasks(list)
        } catch (e: CancellationException) {
            // Rethrown so that leaving composition cancels the load instead of being shown as a
            // failure.
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }
    Title("کارهای Cupi")
    val list = rows
    // failed is checked first because rows stays null after an error, so the loading hint would
    // otherwise show forever.
    when {
        failed -> Hint("کارها خونده نشد؛ اینترنت یا ورود به حساب رو ببین.")
        list == null -> Hint("دارم می\u200cخونم…")
        list.isEmpty() -> Hint("الان کاری نداری.")
        else -> list.forEach { row ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The row id is passed as a string alongside the task key. close runs
                        // after the launch so the pane dismisses itself.
                        context.startActivity(
                            Notifier.launchIntent(context, "task", row.id.toString()),
                        )
                        close()
                    }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes the title take the leftover width, and ellipsis keeps it to one
                // line, so the state label is never pushed off.
                Text(
                    row.title,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.size(8.dp))
                val state = quickTaskState(row.state)
                // Only the raw states ask and ok get the wait colour. Every other state uses
                // onSurfaceVariant.
                val waiting = row.state == "ask" || row.state == "ok"
                Text(
                    state,
                    color = if (waiting) PresentTokens.wait else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
    TextButton(
        onClick = {
            context.startActivity(Notifier.launchIntent(context, "tasks"))
            close()
        },
    ) { Text("همهٔ کارها") }
    AskPane(
        null,
        "یه کار تازه به Cupi بده…",
        "بفرست",
        close,
        false,
    ) { it }
}
