/*
 * Writes the panel-suggestion switch through an optional source and rolls the local toggle back if
 * the write throws; with a null source nothing is written or reverted.
 */
package ir.brasalio.present.feature.home

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Saves the panel-suggestion setting and reverts the local toggle if the write fails. */
internal suspend fun toggleHomePanelSuggestions(
    source: HomeSource?,
    enabled: Boolean,
    preferences: MutableState<HomePanelPreferences>,
) {
    try {
        source?.setPanelSuggestions(enabled)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that cancelling the coroutine never triggers a rollback.
        throw error
    } catch (_: Exception) {
        preferences.value = preferences.value.copy(!enabled)
    }
}
