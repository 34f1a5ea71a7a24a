/*
 * Immutable description of a home panel: its id, display strings, sample flag and content blocks,
 * with stale, refreshing, emoji and art defaulting to false or empty.
 */
package ir.brasalio.present.feature.home

data class HomePanel(
    val id: Long,
    val title: String,
    val icon: String,
    val accent: String,
    val refresh: String,
    val sample: Boolean,
    val blocks: List<PanelBlock>,
    val stale: Boolean = false,
    val refreshing: Boolean = false,
    val emoji: String = "",
    val art: List<ArtShape> = emptyList(),
)
