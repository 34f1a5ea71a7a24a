/*
 * Tests the agents feature end to end against the stub backend, and the JSON parsing of
 * JsonAgentsSource. The flow test first signs in through AuthRepository, so the launched app
 * already has a session. It then drives the Agents tab and checks each step against the server's
 * own agent list, fetched with the same access token. The second test feeds JsonAgentsSource
 * lambdas that return fixed JSON, with no network.
 */
package ir.brasalio.present

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.home.JsonAgentsSource
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AgentsTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() {
        backend()
    }

    /**
     * With present = false the wait ends once no node shows the text; by default it waits for the
     * text to appear.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Reads the list straight from the server, bypassing the UI; getJSONArray throws if the reply
     * has no results array.
     */
    private fun agentsOnServer(access: String) =
        runBlocking { JsonApi(BuildConfig.API_URL).get("api/v1/agent/agents/", emptyMap(), access) }.getJSONArray("results")

    @Test fun anAgentIsCreatedEditedListedChattedWithAndDeleted() {
        val phone = "09140000001"
        val auth = AuthRepository(JsonApi(BuildConfig.API_URL), KeystoreSessionStore(context, BuildConfig.API_URL))
        val access = runBlocking { auth.requestCode(phone); auth.verifyCode(phone, otp(phone)); auth.accessToken()!! }
        // Counted before the UI adds an agent, so later checks compare against seeded + 1 instead
        // of assuming an empty list.
        val seeded = agentsOnServer(access).length()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            compose.onNode(hasText(Tab.Agents.label) and hasClickAction()).performClick()
            compose.onNodeWithTag("agent-new").performClick()
            compose.onNodeWithTag("agent-name").performTextInput("خریدار")
            compose.onNodeWithTag("agent-instructions").performTextInput("ارزان‌ترین را پیدا کن")
            // Two comma-separated sites; the saved agent is later expected to list exactly two.
            compose.onNodeWithTag("agent-sites").performTextInput("digikala.com, torob.com")
            compose.onNodeWithTag("agent-save").performClick()
            waitForText("torob.com")
            // The typed sites already show that text; the save itself is done once the server lists the agent.
            compose.waitUntil(30_000) { agentsOnServer(access).length() == seeded + 1 }
            // Finds the new agent by its name; first() throws if no agent on the server has that
            // name.
            val created = agentsOnServer(access).let { list -> (0 until list.length()).map(list::getJSONObject).first { it.getString("name") == "خریدار" } }
            assertEquals(seeded + 1, agentsOnServer(access).length())
            assertEquals(2, created.getJSONArray("sites").length())
            // Edit: a PATCH of the same agent.
            compose.onNodeWithTag("agent-${created.getLong("id")}").performScrollTo()
            // Index 0 is the first clickable node with the edit text in the semantics tree.
            compose.onAllNodes(hasText("ویرایش") and hasClickAction())[0].performClick()
            compose.onNodeWithTag("agent-name").performTextClearance()
            compose.onNodeWithTag("agent-name").performTextInput("خریدار زرنگ")
            compose.onNodeWithTag("agent-save").performClick()
            waitForText("خریدار زرنگ")
            // The count is unchanged, so saving an edit updated the agent rather than adding
            // another.
            assertEquals(seeded + 1, agentsOnServer(access).length())
            // Chat: a session with the agent opens on the Chat tab, once the chat has loaded.
            compose.waitUntil(30_000) { chatReady(it) }
            // Index 1 is the second clickable node carrying the chat text.
            compose.onAllNodes(hasText("گفتگو") and hasClickAction())[1].performClick()
            // Passes once any session on the server has an agent object, meaning the chat opened
            // was tied to an agent.
            compose.waitUntil(30_000) {
                runBlocking { JsonApi(BuildConfig.API_URL).get("api/v1/agent/sessions/", emptyMap(), access) }.getJSONArray("results")
                    .let { list -> (0 until list.length()).any { list.getJSONObject(it).optJSONObject("agent") != null } }
            }
            compose.onNode(hasText(Tab.Agents.label) and hasClickAction()).performClick()
            val before = agentsOnServer(access).length()
            waitForText("حذف")
            compose.onAllNodes(hasText("حذف") and hasClickAction())[0].performClick()
            // The delete is confirmed by the server's count dropping by one from the count read
            // just before.
            compose.waitUntil(30_000) { agentsOnServer(access).length() == before - 1 }
        }
    }

    @Test fun aListReplyWithoutResultsIsRefused() {
        // The first lambda answers the list request with an empty object, which has no results;
        // the other lambdas are not reached in this test.
        val source = JsonAgentsSource({ _, _ -> JSONObject("{}") }, { _, b -> b }, { _, b -> b }, { JSONObject() })
        // runCatching keeps the failure, so its type can be checked instead of failing the test.
        val failure = runCatching { runBlocking { source.list() } }.exceptionOrNull()
        assertTrue(failure is JSONException)
        // A saved agent's reply without sites reads as no sites.
        val parsed = JsonAgentsSource.parse(JSONObject("""{"id":3,"name":"x"}"""))
        assertEquals(emptyList<String>(), parsed.sites)
    }
}
