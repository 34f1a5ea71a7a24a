/*
 * Holds a note's list entry: title, preview, pin flag, optional category and update time.
 */
package ir.brasalio.present.feature.home

data class HomeNote(
    val id: Long,
    val title: String,
    val preview: String,
    val pinned: Boolean = false,
    val categoryId: Long? = null,
    val updatedAt: String = ""
)
