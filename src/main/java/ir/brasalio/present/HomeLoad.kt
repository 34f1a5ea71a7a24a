/*
 * Loads home JSON through the cache, scoped by API URL and access token, with an authenticated
 * fetch as the loader.
 */
package ir.brasalio.present

import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.home.HomeCache
import ir.brasalio.present.feature.home.HomeSignInRequired
import ir.brasalio.present.feature.home.homeCacheScope

import org.json.JSONObject

internal suspend fun homeLoad(
    activity: MainActivity,
    auth: AuthRepository,
    apiUrl: String,
    cache: HomeCache?,
    api: JsonApi,
    path: String,
    query: Map<String, String>,
): JSONObject {
    // With no token, nothing is read and sign-in is required.
    val access = auth.accessToken() ?: throw HomeSignInRequired()
    val scope = homeCacheScope(apiUrl, access)
    // A null cache throws IllegalStateException here.
    return checkNotNull(cache).read(scope, path, query) {
        homeAuthenticated(activity, auth, apiUrl, access, api, path, query)
    }
}
