/*
 * Holds a label, an optional image URL and a count as one value.
 */
package ir.brasalio.present.feature.chat

data class Pick(val label: String, val imageUrl: String?, val count: Int)
