/*
 * Implements AgentsSource over injected request callbacks, converting agents to and from JSON
 * under a fixed API root. Listing reads the results array of a single GET, and saving creates or
 * patches depending on id. Every response passes through parse.
 */
package ir.brasalio.present.feature.home

import org.json.JSONArray
import org.json.JSONObject

class JsonAgentsSource(
    private val get: suspend (String, Map<String, String>) -> JSONObject,
    private val post: suspend (String, JSONObject) -> JSONObject,
    private val patch: suspend (String, JSONObject) -> JSONObject,
    private val remove: suspend (String) -> JSONObject,
) : AgentsSource {
    override suspend fun list(): List<CustomAgent> {
        val json = get(ROOT, emptyMap())
        val data = json.getJSONArray("results")
        return List(data.length()) { parse(data.getJSONObject(it)) }
    }

    override suspend fun save(agent: CustomAgent): CustomAgent {
        val data = JSONObject()
            .put("name", agent.name)
            .put("icon", agent.icon)
            .put("instructions", agent.instructions)
            .put("sites", JSONArray(agent.sites))
        // An id of 0 marks an unsaved agent, so it is POSTed to the root. Any other id is PATCHed
        // at ROOT plus id, for example api/v1/agent/agents/7/.
        val json = if (agent.id == 0L) {
            post(ROOT, data)
        } else {
            patch("$ROOT${agent.id}/", data)
        }
        return parse(json)
    }

    override suspend fun delete(id: Long) {
        remove("$ROOT$id/")
    }

    companion object {
        const val ROOT = "api/v1/agent/agents/"

        fun parse(json: JSONObject): CustomAgent {
            // A missing sites array becomes an empty list, while getLong and getString throw
            // JSONException when id or name is absent.
            val data = json.optJSONArray("sites") ?: JSONArray()
            return CustomAgent(
                json.getLong("id"),
                json.getString("name"),
                json.optString("icon"),
                json.optString("instructions"),
                List(data.length(), data::getString),
            )
        }
    }
}
