package ir.brasalio.present

import android.content.Context
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() {
        backend()
    }

    /** Signs [phone] in on this phone, as the Account page would, then opens the shell. */
    private fun signedInShell(phone: String): ActivityScenario<MainActivity> {
        val auth = AuthRepository(JsonApi(BuildConfig.API_URL), KeystoreSessionStore(context, BuildConfig.API_URL))
        runBlocking {
            auth.requestCode(phone)
            auth.verifyCode(phone, otp(phone))
        }
        return ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    private fun seen(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun seenTag(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { seen(text) }
    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { seenTag(tag) }

    private fun say(text: String) {
        compose.onNodeWithTag("chat-input").performTextInput(text)
        compose.onNodeWithTag("chat-action").performClick()
    }

    @Test fun aTypedTurnStreamsItsAnswer() {
        signedInShell("09121000001").use {
            waitFor("گفتگوی اصلی")
            say("سلام دنیا")
            // The stage label while the run thinks, then the answer growing, then the stored message.
            waitForTag("chat-stage")
            waitForTag("chat-partial")
            waitFor("پاسخ آزمایشی به «سلام دنیا»: 2 کلمه و 9 نویسه.")
            compose.waitUntil(15_000) { !seenTag("chat-partial") && !seenTag("chat-stage") }
        }
    }
}
