/*
 * Renders a Compose panel telling the user they currently control the browser page. It reads the
 * current and starting hosts from a BrowserRelayExecutor and calls its endTakeover with true or
 * false when a button is pressed. The reason string chooses which instruction sentence opens the
 * explanatory text.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.core.designsystem.StatusPill

// Banner shown while the user controls the page: the status, why the step is
// left to the user, the current site and buttons to hand back or decline.
@Composable
internal fun TakeoverBanner(executor: BrowserRelayExecutor, reason: String?) {
    val colors = MaterialTheme.colorScheme

    // The test tag lets UI tests find this banner.
    PanelCard(
        Modifier
            .fillMaxWidth()
            .testTag("browser-takeover"),
        20.dp,
        PaddingValues(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all leftover width, which keeps the status pill at the
            // row's far end.
            Text(
                "کنترل صفحه دست شماست",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            StatusPill("در دست شما", PresentTokens.wait)
        }

        // Only the exact strings "captcha" and "payment" get a specific instruction. Null or any
        // other reason falls to the general sentence, so a new reason needs its own branch here.
        val why = when (reason) {
            "captcha" -> "کد امنیتی (کپچا) را خودتان حل کنید."
            "payment" -> "مشخصات و پرداخت را خودتان در صفحه\u0654 سایت انجام دهید."
            else -> "این مرحله را خودتان در صفحه انجام دهید."
        }

        Text(
            "$why Cupi تا تحویل صفحه کاری نمی‌کند و آنچه وارد می‌کنید را نمی‌بیند.",
            modifier = Modifier.padding(top = 6.dp),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The run block only keeps current and notice local to this text.
        run {
            // An empty host shows a placeholder word instead of nothing after the prefix. The
            // check below compares raw strings, so an empty current host or any spelling
            // difference from the start host also shows the warning.
            val current = executor.takeoverHost.ifEmpty { "نامشخص" }
            // Warn when the page is no longer on the site the takeover started on.
            val notice = if (executor.takeoverHost != executor.takeoverStartHost)
                "\nاین سایت با ${executor.takeoverStartHost} فرق دارد؛ فقط اگر به آن اعتماد دارید چیزی وارد کنید."
            else ""
            Text(
                "سایت: $current$notice",
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.labelLarge,
            )
        }

        Row(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keying remember on executor reuses one lambda across recompositions. Passing true
            // hands the page back.
            val onHandBack = remember(executor) { { executor.endTakeover(true) } }
            PrimaryButton(
                "تحویل به Cupi",
                onHandBack,
                Modifier.weight(1f),
            )
            // Passing false tells the executor the step was declined.
            val onSkip = remember(executor) { { executor.endTakeover(false) } }
            SecondaryButton(
                "انجام نمی‌دهم",
                onSkip,
                Modifier.weight(1f),
            )
        }
    }
}
