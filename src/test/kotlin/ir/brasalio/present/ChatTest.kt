/*
 * Drives the whole app under Robolectric, with backend() called before every test. Each test signs
 * a phone in through AuthRepository and launches MainActivity from the launcher intent. It then
 * types and taps through Compose nodes found by test tag or text, and waits up to 30 s for text,
 * tags or ConversationState values to appear. State the screen does not show is read from the
 * activity's chat composer inside onActivity. Sessions, runs and notes a test needs beforehand are
 * posted straight to the agent API with the signed-in token, and every test uses its own phone
 * number.
 */
package ir.brasalio.present

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.chat.ChatComposerActions
import ir.brasalio.present.feature.notify.EXTRA_OPEN
import ir.brasalio.present.feature.notify.EXTRA_REF
import java.io.File
import java.util.UUID
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The qualifiers give every test a 411 by 891 dp screen.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() {
        backend()
    }

    /** Signs [phone] in on this phone, as the Account page would; returns the access token. */
    private fun signIn(phone: String): String {
        // Keeps the session in the keystore-backed store for the app's API URL; an activity
        // launched afterwards starts signed in, while the signed-out test below skips this and
        // sees the sign-in prompt.
        val auth = AuthRepository(JsonApi(BuildConfig.API_URL), KeystoreSessionStore(context, BuildConfig.API_URL))
        return runBlocking {
            auth.requestCode(phone)
            auth.verifyCode(phone, otp(phone))
            auth.accessToken()!!
        }
    }

    /**
     * Starts the app through the launcher intent, the same entry a user taps.
     */
    private fun shell(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    /**
     * Signs in first and drops the token, then launches.
     */
    private fun shell(phone: String) = signIn(phone).let { shell() }

    /**
     * Matches text as a substring in any node; fetchSemanticsNodes returns an empty list rather
     * than failing when nothing matches.
     */
    private fun seen(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun seenTag(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls the screen for up to 30 s before failing.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) { seen(text) }
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) { seenTag(tag) }

    /** Waits until the chat has a session open and nothing loads or runs, so a turn is taken. */
    private fun idle(scenario: ActivityScenario<MainActivity>) =
        compose.waitUntil(30_000) { chatReady(scenario) }

    private fun say(text: String) {
        // The action button also stops a run and starts recording in later tests.
        compose.onNodeWithTag("chat-input").performTextInput(text)
        compose.onNodeWithTag("chat-action").performClick()
    }

    private fun composer(scenario: ActivityScenario<MainActivity>): ChatComposerActions {
        var composer: ChatComposerActions? = null
        // onActivity runs the block on the main thread; the composer is carried out through a
        // local var, and chat must already be set.
        scenario.onActivity { composer = it.chat!!.composer }
        return composer!!
    }

    @Test fun sessionsAreOpenedPagedStartedDeletedAndRestored() {
        val phone = "09121000002"
        val token = signIn(phone)
        val api = JsonApi(BuildConfig.API_URL)
        // Twenty-one titled sessions, the oldest named گفتگوی 0, which the last step expects only
        // after loading more.
        repeat(21) { api(api, "sessions/", JSONObject().put("title", "گفتگوی $it"), token) }
        // A session with more history than a page: a waiting run and its notes.
        val long = api(api, "sessions/", JSONObject().put("title", "پرحرف"), token).getLong("id")
        // The run is submitted with a fresh client id and its opening text.
        val run = api(api, "sessions/$long/runs/", JSONObject().put("client_id", UUID.randomUUID().toString()).put("content", "question اول"), token).getLong("id")
        // Twenty-one notes, so the newest page shows note 20 but not the opening message.
        repeat(21) { api(api, "runs/$run/notes/", JSONObject().put("content", "یادداشت $it"), token) }
        // Cancelling leaves no live run in the long session.
        api(api, "runs/$run/cancel/", JSONObject(), token)
        shell().use { scenario ->
            // Read through the activity, which lets the main looper run first.
            val conversation = { composer(scenario).conversation!! }
            waitFor("گفتگوی اصلی")
            // Opening a chat shows its newest page of messages; the older come on demand.
            idle(scenario)
            compose.onNodeWithText("پرحرف").performClick()
            waitFor("یادداشت 20")
            // The open holds the chat until its look for a live run ends, and refuses other loads.
            idle(scenario)
            compose.onNodeWithTag("chat-thread").performScrollToNode(hasTestTag("chat-older"))
            compose.onNodeWithTag("chat-older").performClick()
            // The older page has arrived once the first message is the run's opening text.
            compose.waitUntil(30_000) { conversation().messages.first().text == "question اول" }
            // A new chat is made by its first turn and named after it.
            compose.onNodeWithTag("chat-new").performClick()
            say("گفتگوی تازه")
            waitFor("پاسخ آزمایشی به «گفتگوی تازه»")
            // The new session is captured while its answer is on screen, before it is deleted.
            val made = conversation().current!!
            // Deleting waits for the turn to finish.
            compose.waitUntil(30_000) { !conversation().busy }
            compose.onNodeWithTag("chat-session-delete-${made.id}").performClick()
            waitFor("«گفتگوی تازه» حذف شد.")
            // Deleting the open chat falls back to the primary one.
            compose.waitUntil(30_000) { conversation().current?.primary == true }
            compose.onNodeWithTag("chat-restore").performClick()
            // Restoring puts the deleted session back at the head of the list.
            compose.waitUntil(30_000) { conversation().sessions.first().id == made.id }
            // The first page holds the newest sessions; the oldest come with the next. (Typing after
            // the row is scrolled to its end never lets Compose idle under Robolectric, so this is last.)
            compose.onNodeWithTag("chat-sessions").performScrollToNode(hasTestTag("chat-more-sessions"))
            compose.onNodeWithTag("chat-more-sessions").performClick()
            compose.waitUntil(30_000) { conversation().sessions.any { it.title == "گفتگوی 0" } }
        }
    }

    @Test fun aTypedTurnStreamsItsAnswerAndAFailedOneShowsItsCode() {
        shell("09121000001").use { scenario ->
            waitFor("گفتگوی اصلی")
            idle(scenario)
            say("سلام دنیا")
            // The stage label while the run thinks, then the answer growing, then the stored message.
            waitForTag("chat-stage")
            waitForTag("chat-partial")
            // The answer counts words and characters: two words and nine characters, four letters,
            // a space and four more.
            waitFor("پاسخ آزمایشی به «سلام دنیا»: 2 کلمه و 9 نویسه.")
            // Both the partial text and the stage label go once the stored message arrives.
            compose.waitUntil(30_000) { !seenTag("chat-partial") && !seenTag("chat-stage") }
            idle(scenario)
            // This text makes the turn fail, and the failure's code 501 is shown in the status.
            say("fail please")
            waitFor("کد خطا: 501")
        }
    }

    @Test fun aNoteReachesTheLiveRunWhichIsPickedUpAgainByANewScreen() {
        shell("09121000003").use { scenario ->
            idle(scenario)
            // This text makes the run ask a question and wait, which keeps it live.
            say("question یک")
            waitForTag("chat-question")
            // Sent while the question is open, this text goes to the live run as a note and still
            // appears in the thread.
            say("یک نکته")
            compose.waitUntil(30_000) { composer(scenario).conversation!!.messages.any { it.text == "یک نکته" } }
            // Recreating the activity builds a new screen, which must find the question again from
            // the live run.
            scenario.recreate()
            // The new screen finds the run still live and follows it from its first event.
            waitForTag("chat-question")
            // Choosing c2 ends the question, and the answer quotes the note, showing it reached
            // the run.
            compose.onNodeWithTag("chat-choice-c2").performClick()
            waitFor("یادداشت‌هایت هم رسید: «یک نکته»")
        }
    }

    @Test fun questionsAreAnsweredByAChoiceTypedAndByACart() {
        shell("09121000004").use { scenario ->
            idle(scenario)
            say("question دو")
            waitForTag("chat-question")
            // Typed text that names a choice answers the question.
            say("متوسط")
            waitFor("انتخاب تو: متوسط.")
            idle(scenario)
            // This text asks a question with a cart, whose send button is awaited before use.
            say("cart سه")
            waitForTag("chat-cart-send")
            // After one add on c1 and a send, the summary lists three choices with quantities 2, 1
            // and 1.
            compose.onNodeWithTag("chat-cart-add-c1").performClick()
            compose.onNodeWithTag("chat-cart-send").performClick()
            waitFor("اقتصادی × 2، متوسط × 1، ممتاز × 1")
        }
    }

    @Test fun aProductCardOpensItsSheetAndPickingItSendsATurn() {
        shell("09121000005").use { scenario ->
            idle(scenario)
            // This text brings a product row and a price comparison.
            say("products compare گوشی")
            waitForTag("chat-products")
            waitForTag("chat-price-compare")
            // Tapping the first card opens its sheet, which then fills in from the shop's page.
            compose.onAllNodesWithTag("chat-product")[0].performClick()
            waitForTag("product-sheet")
            // The sheet fills in from the shop's own page (the shop stand-in).
            waitFor("گوشی — مدل 1 (دیجی‌کالا)")
            idle(scenario)
            // Picking the product sends a turn that names it.
            compose.onNodeWithTag("product-pick").performClick()
            waitFor("پاسخ آزمایشی به «همین رو انتخاب کردم: گوشی — مدل 1 (دیجی‌کالا)")
            // A Divar card's sheet reads the ad from Divar (the shop stand-in).
            compose.onNode(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("chat-products"))).performScrollToNode(hasText("مدل 4", substring = true))
            // OnClick is invoked as a semantics action on that card rather than through a touch.
            compose.onNode(hasTestTag("chat-product") and hasText("مدل 4", substring = true)).performSemanticsAction(SemanticsActions.OnClick)
            // That card's sheet shows the ad's description.
            waitFor("توضیح آزمایشی آگهی.")
        }
    }

    @Test fun panelCardVoidAndBrowserCallReachTheShellAndStopEndsTheRun() {
        shell("09121000008").use { scenario ->
            idle(scenario)
            // A browser card waiting brings the shell back to Chat.
            compose.onNodeWithTag("shell-menu").performClick()
            // Leaves Chat for the Account page first.
            compose.onNodeWithText(Destination.Account.label).performClick()
            waitForTag("destination-Account")
            // Setting cardPending on the composer is enough to bring the shell back from Account
            // to Chat.
            scenario.onActivity { it.chat!!.composer.cardPending = true }
            compose.waitUntil(30_000) { !seenTag("destination-Account") }
            // This turn makes the run show a panel; once it is shown, cardPending must clear.
            say("panel card void browser")
            waitForTag("chat-panel")
            compose.waitUntil(30_000) { !composer(scenario).cardPending }
            // No phone browser here: the browser call is refused with the WebView's code.
            waitFor("کد خطا: 312")
            // The chat offers the Browser destination, which says why; back on the chat, the run is stopped.
            compose.onNodeWithTag("chat-webview").performClick()
            waitForTag("destination-Browser")
            compose.onNodeWithText("بازگشت").performClick()
            compose.onNodeWithTag("chat-action").performClick()
            waitFor("پاسخ متوقف شد.")
        }
    }

    /**
     * NATIVE graphics mode makes Bitmap.compress write real JPEG bytes.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoFromTheAttachmentSheetGoesWithTheTurn() {
        val photo = File(context.cacheDir, "gallery.jpg")
        photo.outputStream().use {
            // A 1600 by 1200 red picture, saved as JPEG at quality 90, is the photo that both
            // pickers return.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        val picked = Uri.parse("content://media/external/images/media/7")
        // Opening the picked Uri through the content resolver reads the cached file.
        shadowOf(context.contentResolver).registerInputStreamSupplier(picked) { photo.inputStream() }
        shell("09121000006").use { scenario ->
            idle(scenario)
            compose.onNodeWithTag("chat-input").performTextInput("این عکس")
            compose.onNodeWithTag("chat-attach").performClick()
            compose.onNodeWithTag("attach-gallery").performClick()
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // Hands the gallery request back with RESULT_OK and the picked Uri as its data.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
            }
            // The stand-in counts the bytes it got; the bubble shows the photo.
            waitFor("بایتی هم رسید.")
            compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("عکس")).fetchSemanticsNodes().isNotEmpty() }
            // The camera is handed a content Uri of the app's; the picture it saves there goes with the next turn.
            idle(scenario)
            compose.onNodeWithTag("chat-input").performTextInput("عکس دوربین")
            compose.onNodeWithTag("chat-attach").performClick()
            compose.onNodeWithTag("attach-camera").performClick()
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                val asked = shadow.nextStartedActivityForResult.intent
                // The camera intent must carry an EXTRA_OUTPUT Uri under the app's photos
                // authority, named after cameraFile(context).
                val saved = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                assertEquals("content://${context.packageName}.photos/photos/${cameraFile(context).name}", saved.toString())
                // Writes the photo where the camera was told to save it, then returns RESULT_OK
                // with no data.
                context.contentResolver.openOutputStream(saved)!!.use { out -> photo.inputStream().use { it.copyTo(out) } }
                shadow.receiveResult(asked, Activity.RESULT_OK, null)
            }
            waitFor("«عکس دوربین»")
            // Two replies carry the byte notice, one for each photo.
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("بایتی هم رسید.", substring = true)).fetchSemanticsNodes().size == 2 }
        }
    }

    @Test fun aSpokenTurnLandsInTheDraftAndAFullRecordingEndsWithANotice() {
        // Grants RECORD_AUDIO so recording can start without a prompt.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A second of tone, then quiet until the detector ends the turn; when loud, tone throughout.
        var fed = 0
        var loud = false
        // Each read fills the buffer with a sine of amplitude 8000 while loud is set or during the
        // first 16 000 samples, and with zeros after that.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) {
                    audioData[offsetInShorts + i] = if (loud || fed < 16_000) (8000 * sin(fed * 0.3)).toInt().toShort() else 0
                    fed++
                }
                return sizeInShorts
            }
        })
        try {
            signIn("09121000007")
            // The talk extra opens the app straight into a spoken turn, whose draft is then sent
            // with the action button.
            val talk = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.putExtra(EXTRA_OPEN, "talk")
            ActivityScenario.launch<MainActivity>(talk).use { scenario ->
                waitFor("پیام صوتی")
                idle(scenario)
                compose.onNodeWithTag("chat-action").performClick()
                waitFor("پاسخ آزمایشی به «پیام صوتی")
                idle(scenario)
                // From here the tone never stops, so recording runs to its 30 s cap, shows the
                // notice and leaves a draft.
                loud = true
                compose.onNodeWithTag("chat-action").performClick()
                waitFor("به سقف 30 ثانیه رسیدی")
                waitFor("پیام صوتی 30")
            }
        } finally {
            // The audio source is static, so it is cleared even when the test fails.
            ShadowAudioRecord.clearSource()
        }
    }

    @Test fun aSignedOutChatAsksForSignInAndOpensOnceSignedIn() {
        val phone = "09121000010"
        shell().use { scenario ->
            waitFor("وارد حساب شوید.\nکد خطا: 601")
            // Signs in from the Account page: phone, send code, the code for this number, then the
            // sign-in button.
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText(Destination.Account.label).performClick()
            compose.onNodeWithTag("account-phone").performTextInput(phone)
            compose.onNode(hasText("ارسال کد") and hasClickAction()).performClick()
            waitForTag("account-code")
            compose.onNodeWithTag("account-code").performTextInput(otp(phone))
            compose.onNode(hasText("ورود") and hasClickAction()).performClick()
            waitFor("وارد حساب شدی.")
            // Back on the shell, the chat opens its primary session without a relaunch.
            compose.onNodeWithText("بازگشت").performClick()
            idle(scenario)
            waitFor("گفتگوی اصلی")
        }
    }

    @Test fun launchRoutesOpenASessionAndTasks() {
        val phone = "09121000009"
        val token = signIn(phone)
        // A session made before launch, for the route to open.
        val other = api(JsonApi(BuildConfig.API_URL), "sessions/", JSONObject().put("title", "از اعلان"), token).getLong("id")
        // EXTRA_OPEN set to chat, with EXTRA_REF holding the session id, must open that session
        // instead of the primary one.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .putExtra(EXTRA_OPEN, "chat").putExtra(EXTRA_REF, other.toString())
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitUntil(30_000) { composer(scenario).conversation!!.current?.id == other }
            // Setting launch from outside routes the shell to Tasks, and the field is reset to
            // null once handled.
            scenario.onActivity { it.launch = "tasks" to null }
            waitForTag("destination-Tasks")
            scenario.onActivity { check(it.launch == null) }
        }
    }
}

/**
 * Posts the body to api/v1/agent/ plus the path with the token, blocking until the response JSON
 * returns.
 */
private fun api(api: JsonApi, path: String, body: JSONObject, token: String) =
    runBlocking { api.post("api/v1/agent/$path", body, token) }
