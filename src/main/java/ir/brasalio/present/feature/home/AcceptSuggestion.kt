/*
 * Accepts a panel suggestion by passing only its id to the source.
 */
package ir.brasalio.present.feature.home

internal suspend fun HomeSource.acceptSuggestion(suggestion: HomePanelSuggestion) = acceptPanelSuggestion(suggestion.id)
