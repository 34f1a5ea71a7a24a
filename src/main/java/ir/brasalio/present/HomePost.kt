/*
 * Sends an authenticated POST and, only once it returns, updates the cache for the scope built
 * from the token read before the request; a failed request leaves the cache untouched.
 */
package ir.brasalio.present

import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.home.HomeCache
import ir.brasalio.present.feature.home.HomeSignInRequired
import ir.brasalio.present.feature.home.homeCacheScope
import org.json.JSONObject

class HomePost(
    private val auth: AuthRepository,
    private val apiUrl: String,
    private val activity: MainActivity,
    private val api: JsonApi,
    private val cache: HomeCache?,
) {
    suspend operator fun invoke(path: String, body: JSONObject): JSONObject {
        val access = auth.accessToken() ?: throw HomeSignInRequired()
        val scope = homeCacheScope(apiUrl, access)
        val result = activity.authenticated(auth, apiUrl, access) { api.post(path, body, it) }
        // api/v1/planner/x clears the whole scope and api/v1/notes/x drops only the notes; other
        // paths never read cache, so it may be null for them.
        if (path.startsWith("api/v1/planner/")) {
            checkNotNull(cache).clear(scope)
        }
        if (path.startsWith("api/v1/notes/")) {
            checkNotNull(cache).invalidateNotes(scope)
        }
        return result
    }
}
