/*
 * Runs the home GET through the activity's authenticated call and narrows failures to the home
 * feature's error types.
 */
package ir.brasalio.present

import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.home.HomeOffline
import ir.brasalio.present.feature.home.HomeSignInRequired

import java.io.IOException

import org.json.JSONObject

internal suspend fun homeAuthenticated(
    activity: MainActivity,
    auth: AuthRepository,
    apiUrl: String,
    access: String,
    api: JsonApi,
    path: String,
    query: Map<String, String>,
): JSONObject =
    try {
        activity.authenticated(auth, apiUrl, access) { item -> homeGet(api, path, query, item) }
    } catch (e: ApiFailure) {
        // These two are rethrown untouched and listed before IOException, so API failures and
        // sign-in demands keep their own type instead of becoming HomeOffline.
        throw e
    } catch (e: HomeSignInRequired) {
        throw e
    } catch (e: IOException) {
        // Any other I/O failure means the home data could not be reached.
        throw HomeOffline(e)
    }
