/*
 * Bundles today's items, a todayDone count and note items for a live panel.
 */
package ir.brasalio.present.feature.home

data class PanelLive(val today: List<ListItem>, val todayDone: Int, val notes: List<ListItem>)
