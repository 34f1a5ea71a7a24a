/*
 * Holds a note's full content as plain text and HTML, with pin, category, assistant-sharing and
 * theme settings.
 */
package ir.brasalio.present.feature.home

data class HomeNoteDetail(
    val title: String,
    val bodyText: String,
    val bodyHtml: String,
    val updatedAt: String,
    val pinned: Boolean,
    val categoryId: Long? = null,
    val sharedWithAssistant: Boolean = false,
    val theme: String = "default"
)
