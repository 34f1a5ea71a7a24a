/*
 * Returns the browser screen to a cleared state by hiding the overlay, resetting the relay
 * executor and the activity's notify runtime, then clearing the home cache.
 */
package ir.brasalio.present

import android.database.sqlite.SQLiteException
import androidx.compose.runtime.MutableState
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.feature.browser.BrowserRelayExecutor
import ir.brasalio.present.feature.home.HomeCache
import ir.brasalio.present.feature.home.homeCacheScope

// Сброс сессии: закрыть overlay, сбросить исполнитель и уведомления, очистить
// кэш главной для области текущего токена. Ошибки SQLite при очистке
// игнорируются.
internal class BrowserSessionReset(
    private val executor: BrowserRelayExecutor?,
    private val activity: MainActivity,
    private val auth: AuthRepository?,
    private val cache: HomeCache?,
    private val showBrowser: MutableState<Boolean>,
    private val apiUrl: String,
) {
    suspend operator fun invoke() {
        // Set before any suspending step, so the overlay stays closed even if a later step throws.
        showBrowser.value = false
        executor?.reset()
        activity.notifyRuntime?.reset()
        // Without auth or a token the scope is null, and clear receives null.
        val scope =
            auth?.accessToken()?.let { token ->
                homeCacheScope(apiUrl, token)
            }
        // Only SQLiteException is swallowed; any other exception from clear reaches the caller.
        try {
            cache?.clear(scope)
        } catch (_: SQLiteException) {
        }
    }
}
