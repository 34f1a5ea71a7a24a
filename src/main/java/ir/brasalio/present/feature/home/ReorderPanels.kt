/*
 * Sends the new panel order to the source as ids, keeping the list order.
 */
package ir.brasalio.present.feature.home

internal suspend fun HomeSource.reorderPanels(reordered: List<HomePanel>) =
    orderPanels(reordered.map(HomePanel::id))
