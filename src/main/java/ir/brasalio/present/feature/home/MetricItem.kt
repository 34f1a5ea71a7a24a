/*
 * Holds one metric's label, display value, optional unit, optional numeric change and note.
 */
package ir.brasalio.present.feature.home

data class MetricItem(
    val label: String,
    val value: String,
    val unit: String = "",
    val delta: Double? = null,
    val note: String = ""
)
