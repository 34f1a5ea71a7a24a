/*
 * Deletes a panel from the source, identified only by its id.
 */
package ir.brasalio.present.feature.home

internal suspend fun HomeSource.removePanel(panel: HomePanel) = deletePanel(panel.id)
