/*
 * Immutable row model in which only title is required and the other fields default to empty.
 */
package ir.brasalio.present.feature.home

data class ListItem(
    val title: String,
    val meta: String = "",
    val value: String = "",
    val done: Boolean = false,
    val url: String = "",
    val summary: String = "",
)
