/*
 * Renders a one-row error card: a circular badge, two stacked lines of text, and a bordered
 * tappable label that calls the caller's retry callback. The card's only input is onRetry, which
 * goes straight to the label's clickable modifier. Colors come from the Material theme, except the
 * badge, which uses PresentTokens.wait.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PresentTokens

// Card shown when the site cannot be reached; offers a retry action.
@Composable
internal fun SiteDownCard(onRetry: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Background is applied before padding, so the surface color also covers the 14dp inset. The
    // test tag lets UI tests find the card as "browser-site-down".
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface)
            .padding(14.dp)
            .testTag("browser-site-down"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping to CircleShape before background draws the 14%-alpha tint as a 34dp circle
        // rather than a square.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(PresentTokens.wait.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "!",
                color = PresentTokens.wait,
                fontWeight = FontWeight.Bold,
            )
        }
        // weight(1f) gives this column all the width left after the badge, the label and the two
        // 10dp gaps, which pushes the label to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\u0633\u0627\u06cc\u062a \u062c\u0648\u0627\u0628 \u0646\u0645\u06cc\u200c\u062f\u0647\u062f",
                style = MaterialTheme.typography.titleSmall,
            )
            // The onSurfaceVariant color and the smaller labelMedium style make this second line
            // read as secondary to the title above it.
            Text(
                text = "\u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Clipping comes before clickable, so the press ripple stays inside the 12dp rounded
        // corners. Padding comes after it, so the 12×6dp inset is part of the touch area.
        // Role.Button makes accessibility services announce the label as a button.
        Text(
            text = "\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .border(0.8.dp, colors.outlineVariant, RoundedCornerShape(12.dp))
                .clickable(
                    role = Role.Button,
                    onClick = onRetry,
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
