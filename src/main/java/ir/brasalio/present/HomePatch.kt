/*
 * Sends an authenticated PATCH for the home feature after dropping the notes cached under a scope
 * built from the API URL and the current token, so the notes are gone even if the request then
 * fails.
 */
package ir.brasalio.present

import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.home.HomeCache
import ir.brasalio.present.feature.home.HomeSignInRequired
import ir.brasalio.present.feature.home.homeCacheScope
import org.json.JSONObject

class HomePatch(
    private val auth: AuthRepository,
    private val cache: HomeCache?,
    private val apiUrl: String,
    private val activity: MainActivity,
    private val api: JsonApi,
) {
    suspend operator fun invoke(path: String, body: JSONObject): JSONObject {
        val access = auth.accessToken() ?: throw HomeSignInRequired()
        // A null cache throws IllegalStateException here for every patch path, before any request
        // is made.
        val notesCache = checkNotNull(cache)
        val scope = homeCacheScope(apiUrl, access)
        // Cached notes are dropped before the change is sent.
        notesCache.invalidateNotes(scope)
        return activity.authenticated(auth, apiUrl, access) { api.patch(path, body, it) }
    }
}
