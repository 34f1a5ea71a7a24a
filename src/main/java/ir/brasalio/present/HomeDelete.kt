/*
 * Sends an authenticated DELETE, discards its response, then applies the same prefix-based cache
 * invalidation as HomePost, only after the request returns.
 */
package ir.brasalio.present

import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.home.HomeCache
import ir.brasalio.present.feature.home.HomeSignInRequired
import ir.brasalio.present.feature.home.homeCacheScope

class HomeDelete(
    private val auth: AuthRepository,
    private val apiUrl: String,
    private val activity: MainActivity,
    private val api: JsonApi,
    private val cache: HomeCache?,
) {
    suspend operator fun invoke(path: String) {
        val access = auth.accessToken() ?: throw HomeSignInRequired()
        // The scope is taken from the token read above, before the request is sent.
        val scope = homeCacheScope(apiUrl, access)
        activity.authenticated(auth, apiUrl, access) { api.delete(path, it) }
        // A planner path clears everything in the scope; a null cache throws only for planner or
        // notes paths.
        if (path.startsWith("api/v1/planner/")) {
            checkNotNull(cache).clear(scope)
        }
        if (path.startsWith("api/v1/notes/")) {
            checkNotNull(cache).invalidateNotes(scope)
        }
    }
}
