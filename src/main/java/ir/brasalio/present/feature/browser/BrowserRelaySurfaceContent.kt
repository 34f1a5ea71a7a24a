/*
 * Renders a browser relay panel from the state of a BrowserRelayExecutor and moves control of the
 * page between the user and the agent. The composable only reads executor fields (pageHost,
 * request, needsResume, canTakeControl, controlError) to pick the status pill, at most one control
 * button and any error lines. The two button handlers launch coroutines in the caller's scope.
 * Each calls stop on the executor first and then rewrites its fields, which the panel reads again
 * when it recomposes.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.CircleIconButton
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.core.designsystem.ShellIcon
import ir.brasalio.present.core.designsystem.StatusPill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the browser relay surface: the row with the page host and status
// pill, the control buttons and the error texts.
@Composable
internal fun ColumnScope.BrowserRelaySurfaceContent(
    executor: BrowserRelayExecutor,
    scope: CoroutineScope,
    colors: ColorScheme,
    onClose: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.primary),
            contentAlignment = Alignment.Center,
        ) { ShellIcon(PresentIcon.Globe, colors.onPrimary, 18.dp) }
        Column(Modifier.weight(1f)) {
            // An empty pageHost falls back to a fixed label. Forcing Ltr keeps host names in
            // left-to-right order inside the right-to-left texts.
            Text(executor.pageHost.ifEmpty { "مرورگر Cupi" }, maxLines = 1, style = MaterialTheme.typography.titleSmall.copy(textDirection = TextDirection.Ltr))
            Text("فقط Cupi این صفحه را کنترل می‌کند", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // Branch order matters. A pending request outranks needsResume, so when both are set the
        // pill shows the waiting-for-approval label with the wait tone.
        val (text, tone) = when {
            executor.request != null -> "منتظر تأیید شما" to PresentTokens.wait
            executor.needsResume -> "در حال تحویل" to PresentTokens.wait
            else -> "در حال کار" to colors.primary
        }
        StatusPill(label = text, color = tone)
        CircleIconButton(
            icon = PresentIcon.Close,
            contentDescription = "بستن",
            size = 32.dp,
            onClick = onClose,
        )
    }
    // At most one control button is shown. needsResume wins over canTakeControl, and when both are
    // false no button appears.
    if (executor.needsResume) {
        // Keyed on scope and executor, so the same lambda survives recomposition and is rebuilt
        // only when either one changes.
        val onGiveControl = remember(scope, executor) { { giveControl(scope, executor) } }
        PrimaryButton(
            text = "کنترل رو بده به Cupi",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .testTag("browser-give-control"),
            onClick = onGiveControl,
        )
    } else if (executor.canTakeControl) {
        val onTakeControl = remember(scope, executor) { { takeControl(scope, executor) } }
        SecondaryButton(
            text = "کنترل رو می‌گیرم",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .testTag("browser-take-control"),
            onClick = onTakeControl,
        )
    }
    // An empty controlError means there is no error, so no text is added.
    if (executor.controlError.isNotEmpty()) {
        Text(
            text = executor.controlError,
            color = PresentTokens.bad,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    // The WebView check runs once and its message, if any, is shown below.
    val context = LocalContext.current
    // remember has no keys, so a later change of context does not rerun the check.
    val webViewProblem = remember { webViewProblem(context) }
    if (webViewProblem != null) {
        Text(
            text = webViewProblem,
            color = PresentTokens.bad,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .padding(top = 8.dp)
                .testTag("browser-webview-old"),
        )
        WebViewRepair(remember { webViewState(context) })
    }
}

/**
 * Hands the page back to the agent. It stops the current work, clears needsResume so the
 * give-control button goes away, and then asks for a claim. The callback passed to requestClaim
 * receives the new status flow and stores it together with the task text.
 */
internal fun giveControl(
    scope: CoroutineScope,
    executor: BrowserRelayExecutor,
) {
    // launch returns at once, so the click handler never waits for stop or requestClaim.
    scope.launch {
        executor.stop("کاربر کنترل رو به Cupi داد")
        // needsResume is cleared before the claim is requested, so the button is already hidden
        // while the claim is pending.
        executor.needsResume = false
        executor.requestClaim { statusFlow ->
            executor.statusFlow = statusFlow
            executor.task = "صفحه باز است"
        }
    }
}

/**
 * Lets the user take over the page. It stops the executor and marks the flow as user-owned.
 */
internal fun takeControl(
    scope: CoroutineScope,
    executor: BrowserRelayExecutor,
) {
    scope.launch {
        executor.stop("کاربر خودش کنترل را گرفت")
        executor.statusFlow = AgentStatusFlow.UserOwned
        // Clearing canTakeControl removes the take-control button on the next composition. It also
        // leaves the panel with no button unless needsResume is set later.
        executor.canTakeControl = false
        executor.task = "صفحه باز است"
    }
}
