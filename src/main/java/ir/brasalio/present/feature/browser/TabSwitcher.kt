/*
 * Renders a row of tab buttons for a BrowserRelayExecutor. It reads the executor's tabs, takeover
 * and paused state, and calls showTab when a tab is clicked. Each tab gets an equal share of the
 * row's width and is coloured by whether it is active.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

/**
 * Tab strip with one button per browser tab. It appears only when the executor
 * reports more than one tab. A tab without a host is labelled by its position.
 */
@Composable
internal fun TabSwitcher(executor: BrowserRelayExecutor) {
    val tabs = executor.tabs
    // Returning before any layout means zero or one tab draws nothing, so a lone button is never
    // shown.
    if (tabs.size < 2) return
    val colors = MaterialTheme.colorScheme
    // Tabs can only be switched during a takeover or while the executor is paused.
    val canSwitch = executor.takeover != null || executor.paused
    Row(
        modifier = Modifier.fillMaxWidth().testTag("browser-tabs"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each Text takes weight 1f, so with three tabs each gets about a third of the width left
        // after the two 6 dp gaps.
        tabs.forEachIndexed { index, tab ->
            val shape = RoundedCornerShape(12.dp)
            // The index is zero-based, so the second tab with an empty host gets the number 2
            // appended to the fixed prefix.
            val label = tab.host.ifEmpty { "\u0632\u0628\u0627\u0646\u0647 " + (index + 1) }
            // Clicks are disabled on the active tab as well as when switching is not allowed.
            // Keying remember on executor and tab keeps the same click lambda across
            // recompositions until either changes. The label is forced left-to-right and kept to
            // one line.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(if (tab.active) colors.primary else colors.surface)
                    .border(width = 0.8.dp, color = colors.outlineVariant, shape = shape)
                    .clickable(
                        enabled = canSwitch && !tab.active,
                        role = Role.Tab,
                        onClick = remember(executor, tab) {
                            { executor.showTab(tab.id) }
                        },
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .testTag("browser-tab-${tab.id}"),
                style = MaterialTheme.typography.labelMedium.copy(
                    textDirection = TextDirection.Ltr,
                ),
                color = if (tab.active) colors.onPrimary else colors.onSurface,
                maxLines = 1,
            )
        }
    }
}
