/*
 * Pairs a text label with a boolean up flag for a panel alert.
 */
package ir.brasalio.present.feature.home

data class PanelAlert(val up: Boolean, val label: String)

/**
 * The panel's largest metric move, as an up or down tag such as "▲ ۱٫۲٪"; null when no metric
 * carries a change.
 */
fun panelAlert(panel: HomePanel): PanelAlert? {
    val d = panel.blocks.filterIsInstance<PanelBlock.Metric>().flatMap { it.items }
        .mapNotNull { it.delta }.maxByOrNull { kotlin.math.abs(it) } ?: return null
    return PanelAlert(d >= 0, "${if (d >= 0) "▲" else "▼"} ${money(kotlin.math.abs(d))}٪")
}
