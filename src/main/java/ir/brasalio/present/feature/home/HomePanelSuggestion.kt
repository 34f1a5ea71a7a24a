/*
 * Describes a suggested panel by id, title, icon, accent and reason.
 */
package ir.brasalio.present.feature.home

data class HomePanelSuggestion(
    val id: Long,
    val title: String,
    val icon: String,
    val accent: String,
    val reason: String,
)
