/*
 * Renders the body of one home-screen agent panel inside a caller's column: a title row with an
 * avatar, an optional alert tag and a menu button, then the panel's blocks, then a footer with
 * refresh status and an artwork launcher. Loading state comes from panel.refreshing: with no
 * blocks yet a skeleton is drawn, otherwise the existing blocks stay visible under a shimmer.
 * Block rendering switches to a dedicated gold layout when goldMetrics yields at least five metric
 * items. The onMenu and onArt callbacks are only invoked here, never stored.
 */
package ir.brasalio.present.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.brasalio.present.core.designsystem.CircleIconButton
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.shimmer

/**
 * Runs in the caller's ColumnScope so the title row, blocks and footer stack in that column; art
 * and live arrive already computed by the caller, and muted colours only the footer text.
 */
@Composable
internal fun ColumnScope.AgentPanelContent(
    panel: HomePanel,
    colors: ColorScheme,
    onMenu: (Boolean) -> Unit,
    onArt: (() -> Unit)?,
    art: PanelArt,
    accent: Color,
    live: PanelLive,
    muted: Color,
) {
    // Title row with a leading artwork or emoji avatar + alert tag + menu.
    val alert = remember(panel) { panelAlert(panel) }
    // The title takes weight 1f, so the alert tag and menu button keep their natural width and a
    // long title is ellipsized on one line instead of pushing them out.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            // An agent-drawn image wins — the panel's own illustration.
            panel.art.isNotEmpty() -> CustomArtwork(panel.art, Modifier.padding(end = 2.dp))
            art != PanelArt.None -> PanelArtwork(art, Modifier.padding(end = 2.dp))
            else -> Box(
                modifier = Modifier
                    .size(58.dp)
                    .drawBehind {
                        // A soft "light ball" background behind the emoji, tinted by
                        // the panel's accent.
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(accent.copy(alpha = 0.30f), Color.Transparent),
                            ),
                            radius = 0.62f * size.minDimension,
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The emoji is remembered per panel; when panelEmoji returns an empty string the
                // tile falls back to an icon chosen from panel.icon and panel.title.
                val emoji = remember(panel) { panelEmoji(panel) }
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(accent.copy(alpha = 0.26f), accent.copy(alpha = 0.08f)),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (emoji.isNotEmpty()) Text(emoji, fontSize = 28.sp)
                    else PanelIcon(panelIconName(panel.icon, panel.title), accent, 28.dp)
                }
            }
        }
        Text(
            panel.title,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The alert is computed once per panel via remember; up picks PanelUp, anything else
        // PanelDown, and the chip background reuses that tone at 13% alpha.
        if (alert != null) {
            val tone = if (alert.up) PanelUp else PanelDown
            Text(
                alert.label,
                color = tone,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(tone.copy(alpha = 0.13f))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        // The content description embeds the panel title so each panel's menu button is
        // distinguishable to accessibility services; tapping always reports true.
        CircleIconButton(
            PresentIcon.Grid,
            "گزینه‌های پنل ${panel.title}",
            { onMenu(true) },
            size = 34.dp,
            filled = false,
        )
    }
    Spacer(Modifier.height(12.dp))

    // First load: skeleton. Background refresh keeps the data and shimmers it.
    if (panel.refreshing && panel.blocks.isEmpty()) PanelSkeleton()
    // Shimmer is enabled only when refreshing with blocks present, so it never overlaps the
    // skeleton; a first load with no blocks leaves this column empty.
    Column(
        modifier = Modifier.shimmer(panel.refreshing && panel.blocks.isNotEmpty(), colors.surface),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Not remembered, so it is recomputed on every recomposition. A gold panel with two metric
        // blocks of three items gives six, capped to five, and takes the gold layout; with four
        // items each block renders normally and only the first gets lead = true.
        val gold = goldMetrics(panel)
        if (gold.size >= 5) {
            GoldPanelBlocks(gold, accent)
        } else panel.blocks.forEachIndexed { index, block -> PanelBlockView(block, accent, live, lead = index == 0) }
    }

    // Footer — refresh status text, plus an artwork launcher for panels that
    // have no artwork of their own yet.
    val footer = when {
        // Refreshing wins over stale; otherwise the panel's own refresh text is shown unchanged,
        // and may be blank.
        panel.refreshing -> "در حال تازه‌سازی…"
        panel.stale -> "نمایش آخرین داده · نیازمند تازه‌سازی"
        else -> panel.refresh
    }
    // The launcher appears only when a callback exists and the panel has neither a custom image
    // nor enum artwork, the same case that produced the emoji avatar above.
    val offerArt = onArt != null && panel.art.isEmpty() && art == PanelArt.None
    // The divider and footer row are skipped when there is nothing to show; a blank status with
    // offerArt still keeps the weighted empty Text so the chip sits at the row's end.
    if (footer.isNotBlank() || offerArt) {
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = colors.outlineVariant)
        Row(
            modifier = Modifier.padding(top = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                footer,
                color = muted,
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (offerArt) {
                // clickable comes after clip and background, so the tappable area is the rounded
                // chip; the test tag is made unique per panel by its id.
                Text(
                    "🎨 تصویر اختصاصی",
                    color = accent,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(accent.copy(alpha = 0.12f))
                        .clickable { onArt?.invoke() }
                        .padding(horizontal = 9.dp, vertical = 4.dp)
                        .testTag("panel-art-${panel.id}"),
                )
            }
        }
    }
}

// Tones of a rising and a falling alert tag.
internal val PanelUp = Color(0xFF2F9E6F)
internal val PanelDown = Color(0xFFD6456B)

/** Grey placeholder lines, shimmering, for a panel whose first data is still coming. */
@Composable
internal fun PanelSkeleton() {
    val tone = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    Column(
        Modifier.shimmer(true, MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        listOf(1f, 0.7f, 0.45f).forEach { width ->
            Box(Modifier.fillMaxWidth(width).height(14.dp).clip(RoundedCornerShape(7.dp)).background(tone))
        }
    }
}

/** The first five metric items of a gold panel; empty for any other panel. */
fun goldMetrics(panel: HomePanel): List<MetricItem> {
    // Lowercasing lets any case of the Latin word match; the test is a substring check, so any
    // title containing either word qualifies. Only Metric blocks contribute, flattened in block
    // order.
    val title = panel.title.lowercase()
    if (!title.contains("طلا") && !title.contains("gold")) return emptyList()
    return panel.blocks.filterIsInstance<PanelBlock.Metric>().flatMap { it.items }.take(5)
}
