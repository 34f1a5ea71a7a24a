/*
 * Declares suspending operations to list, save and delete custom agents; list and save declare
 * JSONException, delete declares none.
 */
package ir.brasalio.present.feature.home

import org.json.JSONException

/** Loads, stores and removes the user's custom agents. */
interface AgentsSource {
    @Throws(JSONException::class)
    suspend fun list(): List<CustomAgent>

    @Throws(JSONException::class)
    suspend fun save(agent: CustomAgent): CustomAgent

    suspend fun delete(id: Long)
}
