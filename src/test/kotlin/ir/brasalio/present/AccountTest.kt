/*
 * Drives sign-in through the Account screen against the local stub backend, and checks the stored
 * session and the token refresh paths of AuthRepository. Before each test, backend() resets the
 * app's static state and starts the stub. The UI tests launch MainActivity and reach the account
 * page through the shell menu, while the last two call AuthRepository directly. Sign-in codes are
 * read back from the stub with otp(phone), and each test uses its own phone number.
 */
package ir.brasalio.present

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * The rule creates no activity of its own, so each test launches MainActivity through
     * ActivityScenario and the rule only reads and drives its composition.
     */
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() {
        backend()
    }

    /**
     * Starts the app through the package's launch intent, as a launcher would; the !! fails the
     * test if the manifest declares no launcher entry.
     */
    private fun launch() = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    private fun openAccount() {
        compose.onNodeWithTag("shell-menu").performClick()
        compose.onNodeWithText(Destination.Account.label).performClick()
    }

    /**
     * Matches on a substring, so a longer label that contains the text still ends the wait; it
     * fails after 30 seconds.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun askForCode(phone: String) {
        compose.onNodeWithTag("account-phone").performTextInput(phone)
        compose.onNode(hasText("ارسال کد") and hasClickAction()).performClick()
        // The code field is looked up only after it exists, which comes after the code request has
        // been answered; typing into it earlier would find no node.
        compose.waitUntil(30_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag("account-code")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun signInWithTheTextedCodeThenSignOut() {
        val phone = "09120000001"
        launch().use { scenario ->
            openAccount()
            askForCode(phone)
            compose.onNodeWithTag("account-code").performTextInput(otp(phone))
            compose.onNode(hasText("ورود") and hasClickAction()).performClick()
            waitForText("وارد حساب شدی.")
            // The session is kept on the phone: a new activity finds it.
            scenario.recreate()
            openAccount()
            waitForText("وارد حساب شدی.")
            waitForText(phone)
            compose.onNode(hasText("خروج از حساب") and hasClickAction()).performClick()
            waitForText("ارسال کد")
        }
        // A fresh repository over the same store sees no session, so signing out cleared the
        // stored session and not just the screen.
        assertFalse(runBlocking { repository().hasSession() })
    }

    @Test fun aWrongCodeShowsTheErrorAndStaysSignedOut() {
        val phone = "09120000002"
        launch().use {
            openAccount()
            askForCode(phone)
            // Always differs from the real code: when the real code is 00000 the test types 11111,
            // otherwise 00000.
            val wrong = if (otp(phone) == "00000") "11111" else "00000"
            compose.onNodeWithTag("account-code").performTextInput(wrong)
            compose.onNode(hasText("ورود") and hasClickAction()).performClick()
            // The server's refusal, with the error code of a wrong sign-in code.
            waitForText("کد خطا: 602")
        }
        assertFalse(runBlocking { repository().hasSession() })
    }

    /**
     * Each call builds a new repository over the same context and API_URL, so all of them read the
     * same stored session.
     */
    private fun repository() = AuthRepository(JsonApi(BuildConfig.API_URL), KeystoreSessionStore(context, BuildConfig.API_URL))

    /**
     * Signs in without the UI; the returned repository holds the tokens that verifyCode obtained.
     */
    private fun signedIn(phone: String): AuthRepository = repository().also {
        runBlocking {
            it.requestCode(phone)
            it.verifyCode(phone, otp(phone))
        }
    }

    @Test fun aRejectedAccessTokenIsRenewedOnceAndTheCallRetried() = runBlocking {
        val auth = signedIn("09120000003")
        val api = JsonApi(BuildConfig.API_URL)
        val stale = auth.accessToken()!!
        // Posts to the stub's expire endpoint so that the current access token is refused on its
        // next use.
        stub("stub/expire", "{}")
        val tokens = mutableListOf<String>()
        val activity = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var me: String? = null
            scenario.onActivity { activity ->
                me = runBlocking {
                    // The block records every token it is called with; authenticated supplies
                    // stale first and, after a refusal, a renewed one.
                    activity.authenticated(auth, BuildConfig.API_URL, stale, { IOException("sign in") }) { token ->
                        tokens += token
                        api.get("api/v1/auth/me/", emptyMap(), token).toString()
                    }
                }
            }
            me
        }
        assertTrue(activity != null)
        // Two calls mean one refusal and one retry; a third entry would mean more than one
        // renewal.
        assertEquals(2, tokens.size)
        assertNotEquals(stale, tokens[1])
        // The retry used the token the repository now holds, so the renewal was saved.
        assertEquals(tokens[1], auth.accessToken())
    }

    @Test fun aRefusedRefreshTokenEndsTheSession() = runBlocking {
        val auth = signedIn("09120000004")
        val stale = auth.accessToken()!!
        // The stand-in forgets every user, so the refresh token is refused too.
        stub("stub/reset", "{}")
        // Once the refresh is refused, refreshAfter gives null and the stored session is gone.
        assertEquals(null, auth.refreshAfter(stale))
        assertFalse(auth.hasSession())
    }
}
