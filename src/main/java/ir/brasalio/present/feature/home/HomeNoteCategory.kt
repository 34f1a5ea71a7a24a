/*
 * Describes a note category by id and name, with a color token string.
 */
package ir.brasalio.present.feature.home

data class HomeNoteCategory(
    val id: Long,
    val name: String,
    val colorToken: String
)
