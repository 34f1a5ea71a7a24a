/*
 * Pairs the suggestions flag with one optional suggestion, both off by default.
 */
package ir.brasalio.present.feature.home

data class HomePanelPreferences(
    val suggestionsEnabled: Boolean = false,
    val suggestion: HomePanelSuggestion? = null,
)
