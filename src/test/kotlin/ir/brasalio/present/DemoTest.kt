/*
 * Launches the main activity with demoMode set and the permissions intro marked done, then walks
 * the chat, the Home tab and the Tasks destination. On each screen it waits for text that the demo
 * content supplies. AndroidKeyStoreStandIn is installed before anything launches.
 */
package ir.brasalio.present

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.device.AndroidKeyStoreStandIn

/** A demo build: the shell serves chat, home and tasks from DemoSources, with no backend running. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class DemoTest {
    @get:Rule val compose = phoneComposeRule()

    /**
     * Polls for up to 30 seconds until at least one node's text contains [text] as a substring;
     * waitUntil throws if it never appears.
     */
    private fun see(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        see(text)
        // Needs a node whose text matches and which has a click action, so a plain label with the
        // same text is not the one tapped.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test fun chatHomeAndTasksRunWithNoBackend() {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit, unlike apply, writes synchronously, so the flag is stored before the activity is
        // launched below.
        context.getSharedPreferences("present_ui", Context.MODE_PRIVATE).edit().putBoolean("permissions_intro_done", true).commit()
        // Set before launch, since the shell only reads it when it starts.
        demoMode = true
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            see("فردا سه برنامه داری")
            compose.onNodeWithTag("chat-input").performTextInput("سلام")
            compose.onNodeWithTag("chat-action").performClick()
            see("(نسخهٔ دمو)")
            click(Tab.Home.label)
            see("اسنپ تا فرودگاه")
            compose.onNodeWithTag("shell-menu").performClick()
            click(Destination.Tasks.label)
            see("سفارش از پیتزاتو")
        }
    }
}
