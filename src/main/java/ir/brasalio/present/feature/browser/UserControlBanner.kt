/*
 * Renders a banner shown while the user holds control of the relayed page, reading pageHost and
 * controlError from a BrowserRelayExecutor on each recomposition. Pressing the button launches
 * giveControl(executor) in a coroutine scope tied to this composition. Because both values are
 * read during composition, the banner redraws when they change only if the executor exposes them
 * as Compose state.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.StatusPill
import kotlinx.coroutines.launch

/**
 * Draws the user control banner: a panel with a title, a status pill,
 * explanatory text, the page host and a button that hands control back,
 * plus any control error.
 */
@Composable
internal fun UserControlBanner(executor: BrowserRelayExecutor) {
  val cs = MaterialTheme.colorScheme
  // The scope is cancelled when the banner leaves composition, which also cancels any giveControl
  // call still running.
  val scope = androidx.compose.runtime.rememberCoroutineScope()
  PanelCard(
    Modifier.fillMaxWidth().testTag("browser-user-control"),
    radius = 20.dp,
    padding = PaddingValues(14.dp),
  ) {
    // Weight 1f gives the title all leftover width, so the pill keeps its natural size at the
    // row's end.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Text("کنترل صفحه دست شماست", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
      StatusPill("در دست شما", PresentTokens.wait)
    }
    Text(
      "Cupi منتظر می‌ماند و آنچه در صفحه وارد می‌کنید را نمی‌بیند. هر وقت کارتان تمام شد، کنترل را پس بدهید تا از همین صفحه ادامه دهد.",
      modifier = Modifier.padding(top = 6.dp),
      color = cs.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )
    // Pin the whole line LTR so the host reads left to right.
    val host = executor.pageHost.ifEmpty { "نامشخص" }
    Text(
      "سایت: $host",
      modifier = Modifier.padding(top = 6.dp),
      style = MaterialTheme.typography.labelLarge.copy(textDirection = androidx.compose.ui.text.style.TextDirection.Ltr),
    )
    // Keying on scope and executor keeps one lambda across recompositions; inside it, giveControl
    // names the outer function, since a local val is not visible in its own initializer.
    val giveControl: () -> Unit = androidx.compose.runtime.remember(scope, executor) {
      { giveControl(scope, executor) }
    }
    PrimaryButton(
      text = "کنترل رو بده به Cupi",
      onClick = giveControl,
      modifier = Modifier.fillMaxWidth().padding(top = 10.dp).testTag("browser-give-control"),
    )
    // An empty controlError means no error, so the text appears only when there is a message and
    // disappears once it is cleared.
    if (executor.controlError.isNotEmpty()) {
      Text(
        executor.controlError,
        modifier = Modifier.padding(top = 8.dp),
        color = PresentTokens.bad,
        style = MaterialTheme.typography.labelMedium,
      )
    }
  }
}
