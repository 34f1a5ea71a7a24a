/*
 * Renders a full-screen, animated detail dialog for one TaskRow, showing a live elapsed-time
 * clock, a card of metadata rows, a run report, a steps header and then caller-supplied content.
 * TaskDetailPage holds two pieces of state: a ticking clock and the measured header height.
 * TaskMetaLine draws each label/value row inside the info card. The header is measured after
 * layout, and its height is fed back into the content's top padding and the blur box, so the first
 * frame lays content out as if the header had zero height.
 */
package ir.brasalio.present.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.brasalio.present.core.designsystem.CircleIconButton
import ir.brasalio.present.core.designsystem.EdgeBlurBox
import ir.brasalio.present.core.designsystem.MotionDialog
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.presentPageBrush
import ir.brasalio.present.core.designsystem.presentPageColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shows the task inside MotionDialog, which passes an animation progress getter and a dismiss
 * callback that the back button uses. The caller supplies stepCount already formatted, and content
 * is appended last in the same column, inheriting its 14dp spacing.
 */
@Composable
internal fun TaskDetailPage(task: TaskRow, stepCount: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Wall-clock time used only to derive elapsed time, which updates once per second while the
    // task state keeps the ticker running.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keeps the clock ticking while the task is still in progress
    LaunchedEffect(task.state) {
        if (task.state in setOf("run", "ask", "ok", "placing")) {
            withContext(Dispatchers.Default) {
                while (true) {
                    delay(1000)
                    now = System.currentTimeMillis()
                }
            }
        }
    }
    MotionDialog(onClose, 320) { progress, motionDismiss ->
        val density = LocalDensity.current
        // Starts at 0.dp until the header row reports its size.
        var headerHeight by remember { mutableStateOf(0.dp) }
        // The bottom safe-drawing inset is used twice, for the blur box and for the column's
        // bottom padding, both with 36dp added, so the two stay aligned.
        val pageBottom = WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding()
        val page = presentPageColors()
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = (progress() * 1.28f).coerceAtMost(1f); translationY = (1f - progress()) * 16.dp.toPx() }
                .testTag("task-detail"),
        ) {
            EdgeBlurBox(
                Modifier
                    .fillMaxSize()
                    .background(presentPageBrush()),
                headerHeight,
                pageBottom + 36.dp,
                presentPageBrush(),
                page[1],
                page[1],
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, end = 16.dp, top = headerHeight + 16.dp, bottom = pageBottom + 36.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // For example, createdAt one minute before now gives 60000 ms, which is passed
                    // to formatDuration.
                    val elapsed = now - (task.createdAt ?: now)
                    // The report card below shows the settlement once the task is "ok" or has a
                    // result; until then it stands here.
                    if (task.state != "ok" && task.result == null) Settlement(task)
                    Protected(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant.copy(.42f)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            SectionTitle("اطلاعات تسک")
                            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                Text(task.text, fontSize = 15.sp, lineHeight = 27.sp)
                                // Each divider comes before the row it separates, so the list
                                // never ends with a trailing divider.
                                Divider(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.outline.copy(.12f))
                                TaskMetaLine("شناسه", taskShortId(task.id), mono = true)
                                Divider(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.outline.copy(.12f))
                                TaskMetaLine("وضعیت", taskStateLabel(task.state), color = taskStateColor(task.state))
                                Divider(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.outline.copy(.12f))
                                TaskMetaLine("زمان سپری‌شده", formatDuration(elapsed))
                                Divider(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.outline.copy(.12f))
                                TaskMetaLine("زمان ایجاد", task.createdAt?.let(::dateTimeLabel) ?: "—")
                                // The executor-duration row and its divider appear only when
                                // durationMs is non-null.
                                task.durationMs?.let {
                                    Divider(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.outline.copy(.12f))
                                    TaskMetaLine("مدت اجرای داور", formatDuration(it))
                                }
                                Divider(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.outline.copy(.12f))
                                TaskMetaLine("ارزش", "${task.amount} ویس", color = VisBrandLight)
                            }
                        }
                    }
                    Protected(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant.copy(.42f)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            SectionTitle("گزارش اجرا")
                            // Inside the report card, the settlement is shown only when the state
                            // is "ok" or a result exists. Cashback is always rendered.
                            if (task.state == "ok" || task.result != null) Settlement(task)
                            Cashback(task)
                        }
                    }
                    Protected(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant.copy(.42f)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                SectionTitle("مراحل", Modifier.weight(1f))
                                Text("پیشرفت $stepCount", color = muted, fontSize = 12.sp)
                            }
                        }
                    }
                    content()
                }
            }
            // Header bar; its measured height is fed back to the blur box above
            Row(
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { size -> with(density) { headerHeight = size.height.toDp() } }
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses the dialog's motionDismiss instead of onClose directly, so closing runs
                // through MotionDialog's own dismiss callback.
                CircleIconButton(PresentIcon.Back, "بازگشت", motionDismiss, size = 34.dp)
                Text("جزئیات تسک", style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Draws a single row with the muted label at the start and the value filling the remaining width,
 * aligned to the end. mono switches the value to a monospace font, as used for the short id. The
 * default value colour is read from the current theme at the call site.
 */
@Composable
private fun TaskMetaLine(label: String, value: String, mono: Boolean = false, color: Color = MaterialTheme.colorScheme.onSurface) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(value, Modifier.weight(1f), textAlign = TextAlign.End, color = color, fontSize = 12.sp, fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default)
    }
}

/** The brand colour of amounts in ویس. */
internal val VisBrandLight = PresentTokens.accent

private val finishedStates = setOf("done", "fail", "cancel")

/** The task's text: the title its JSON holds. */
private val TaskRow.text: String get() = title

/** How long a finished task ran, from its creation to its last change; null while it is open. */
private val TaskRow.durationMs: Long?
    get() = if (state in finishedStates) createdAt?.let { start -> updatedAt?.let { it - start } } else null

/** The task's value: the task JSON holds no amount, so a dash, as in the detail tiles. */
private val TaskRow.amount: String get() = "—"

/** When a finished task ended; null while it is open. */
private val TaskRow.result: String?
    get() = if (state in finishedStates) updatedAt?.let(::dateTimeLabel) else null

/** A short form of the task id. */
private fun taskShortId(id: Long): String = "#$id"

/** Where the task stands: its state chip, and when a finished task ended. */
@Composable
private fun Settlement(task: TaskRow) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TaskStateChip(task.state, code = task.failureCode)
        task.result?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
    }
}

/** The task's cashback, in ویس. */
@Composable
private fun Cashback(task: TaskRow) {
    TaskMetaLine("کش‌بک", "${task.amount} ویس", color = VisBrandLight)
}

/** A card surface that takes the touches on it. */
@Composable
private fun Protected(modifier: Modifier, shape: Shape, color: Color, content: @Composable () -> Unit) {
    Surface(modifier, shape = shape, color = color, content = content)
}

/** The title of a card section. */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.titleSmall)
}
