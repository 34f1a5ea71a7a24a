/*
 * Declares the data contract the home feature reads from: day snapshots, per-date counts for a
 * month, paged notes, panels and the display name. Only the abstract members must be implemented.
 * The rest fall back to no-ops, empty results or thrown errors.
 */
package ir.brasalio.present.feature.home

import java.time.LocalDate

interface HomeSource {
    suspend fun load(start: LocalDate): HomeSnapshot
    suspend fun month(year: Int, month: Int): Map<LocalDate, Int>
    /**
     * Defaults to false, and the panel mutations below default to doing nothing.
     */
    suspend fun refreshPanels(): Boolean = false
    suspend fun orderPanels(ids: List<Long>) {}
    suspend fun setPanelSuggestions(enabled: Boolean) {}
    suspend fun dismissPanelSuggestion(id: Long) {}
    suspend fun acceptPanelSuggestion(id: Long) {}
    suspend fun deletePanel(id: Long) {}
    /**
     * Only id and expected are required, and every other field defaults to null.
     */
    suspend fun saveNote(
        id: Long,
        expected: String,
        title: String? = null,
        bodyHtml: String? = null,
        pinned: Boolean? = null,
        categoryId: Long? = null,
        shared: Boolean? = null,
        theme: String? = null,
    )
    /**
     * Unless it is overridden, this throws IllegalStateException through error(), as do the event
     * and note deletion and restore methods below.
     */
    suspend fun createNote(
        title: String,
        bodyHtml: String,
        categoryId: Long?,
        shared: Boolean,
        pinned: Boolean,
        theme: String,
    ): HomeNote = error("Note creation is unavailable")

    suspend fun deleteEvent(event: HomeEvent): Unit = error("Event deletion is unavailable")
    suspend fun deleteNote(id: Long): Unit = error("Note deletion is unavailable")
    suspend fun restoreEvent(event: HomeEvent): Unit = error("Event restore is unavailable")
    suspend fun noteCategories(): List<HomeNoteCategory> = emptyList()
    suspend fun panels(): List<HomePanel> = emptyList()
    suspend fun panelPreferences(): HomePanelPreferences = HomePanelPreferences()
    suspend fun notes(query: String, before: Long?, categoryId: Long? = null): HomeNotePage
    suspend fun note(id: Long): HomeNoteDetail
    suspend fun displayName(): String
}
