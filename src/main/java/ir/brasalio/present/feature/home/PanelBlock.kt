/*
 * Closed set of panel content blocks; an exhaustive when must handle all five.
 */
package ir.brasalio.present.feature.home

sealed interface PanelBlock {
    data class Items(val items: List<ListItem>, val src: String? = null) : PanelBlock
    /**
     * Nothing here keeps value between zero and max.
     */
    data class Progress(val label: String, val value: Double, val max: Double, val src: String? = null) : PanelBlock
    data class Note(val text: String) : PanelBlock
    data class Metric(val items: List<MetricItem>) : PanelBlock
    data class Spark(val label: String, val points: List<Double>) : PanelBlock
}
