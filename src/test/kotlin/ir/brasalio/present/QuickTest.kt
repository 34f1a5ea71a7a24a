/*
 * Drives QuickActivity, the small window opened from a notice, through its chat, note, cal, tasks
 * and talk sections, and checks the results against the backend over JsonApi. Users sign in
 * through the same sources object the window reads, so the window acts for the user whose data the
 * test then fetches. Text goes into the single editable field and is submitted by tapping a
 * clickable node by its text. Each test then waits for the activity to finish, for a message to
 * appear, or for the backend to hold the new item. Network and audio behaviour are changed for
 * single tests and restored in finally blocks.
 */
package ir.brasalio.present

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.network.JsonApi
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ComponentController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class QuickTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Used only to read what the backend stored, with the token from signIn; the window does not
     * use this instance.
     */
    private val api = JsonApi(BuildConfig.API_URL)

    @Before fun standIns() {
        backend()
    }

    /** Signs [phone] in through the sources the quick window itself uses; returns the access token. */
    private fun signIn(phone: String): String = runBlocking {
        // The !! fails the test if sources(context) returns null, because that is the only route
        // to the auth the window uses.
        val auth = NotifyBackground.sources(context)!!.auth
        auth.requestCode(phone)
        // Completes sign-in with the code from otp(phone); accessToken() must then be non-null, or
        // the test fails.
        auth.verifyCode(phone, otp(phone))
        auth.accessToken()!!
    }

    /** Opens the window as the notice's button does; returns the activity. */
    private fun open(what: String?): Activity {
        // A null section gives an intent with no present.quick extra, which tests the fallback;
        // any other section takes the intent out of the PendingIntent the notice would fire.
        val intent = if (what == null) Intent(context, QuickActivity::class.java)
        else shadowOf(QuickActivity.intent(context, what)).savedIntent
        lateinit var activity: Activity
        // onActivity runs before launch returns, so activity is set by then; the scenario stays
        // open for the test to use.
        ActivityScenario.launch<QuickActivity>(intent).onActivity { activity = it }
        return activity
    }

    /**
     * Polls the semantics tree for up to 30 s; fetchSemanticsNodes returns an empty list rather
     * than failing while nothing matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    private fun tap(text: String) {
        waitFor(hasText(text) and hasClickAction())
        // Waits first so the click never runs before the node exists.
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /** The contents of the messages of the user's primary chat session. */
    private fun primaryMessages(token: String): List<String> = runBlocking {
        // Fetches the primary session's id first; of the session's messages, only the first
        // response's results are read.
        val id = api.get("api/v1/agent/sessions/primary/", emptyMap(), token).getLong("id")
        val results = api.get("api/v1/agent/sessions/$id/messages/", emptyMap(), token).getJSONArray("results")
        (0 until results.length()).map { results.getJSONObject(it).getString("content") }
    }

    /**
     * Each poll makes two backend calls, and the wait succeeds once some message's content equals
     * the text exactly.
     */
    private fun waitForMessage(token: String, content: String) =
        compose.waitUntil(30_000) { content in primaryMessages(token) }

    @Test fun chatAsksTheTypedQuestionAsATurnAndCloses() {
        val token = signIn("09140000001")
        val activity = open("chat")
        type("سلام، حالت چطوره؟")
        tap("بپرس")
        // The window finishes on its own after the tap; the message is then awaited on the
        // backend.
        compose.waitUntil(5_000) { activity.isFinishing }
        waitForMessage(token, "سلام، حالت چطوره؟")
    }

    @Test fun aMissingExtraFallsBackToChatAndEachSectionHasItsRequestCode() {
        open(null)
        waitFor(hasText("بپرس") and hasClickAction())
        // The index gives the request code: chat 7300, note 7301, cal 7302, tasks 7303, talk 7304.
        // Distinct codes keep the PendingIntents apart, because extras alone do not tell
        // PendingIntents apart.
        listOf("chat", "note", "cal", "tasks", "talk").forEachIndexed { i, what ->
            val pending = shadowOf(QuickActivity.intent(context, what))
            assertEquals(7300 + i, pending.requestCode)
            // The section travels in the present.quick extra of the saved intent.
            assertEquals(what, pending.savedIntent.getStringExtra("present.quick"))
        }
    }

    @Test fun aNoteIsSavedThroughTheHomeSource() {
        val token = signIn("09140000002")
        open("note")
        // The check below expects only the first of the two lines as the note's title.
        type("خرید نان\nو شیر")
        tap("ذخیره")
        // (Its toast and close run on the composition's thread, which under the test clock is not the main one.)
        compose.waitUntil(30_000) {
            // Fetches the notes with view=home on every poll until some title matches, for up to
            // 30 s.
            val notes = runBlocking { api.get("api/v1/notes/", mapOf("view" to "home"), token) }.getJSONArray("results")
            "خرید نان" in (0 until notes.length()).map { notes.getJSONObject(it).getString("title") }
        }
    }

    @Test fun aNoteWhileSignedOutShowsItsMessage() {
        // Signs out through the window's own auth so the save has no user.
        runBlocking { NotifyBackground.sources(context)!!.auth.signOut() }
        val activity = open("note")
        type("یادداشت دوم")
        tap("ذخیره")
        waitFor(hasText("اول وارد حساب Cupi شو."))
        // On this failure the window stays open with its message instead of finishing.
        assertEquals(false, activity.isFinishing)
    }

    @Test fun aNoteWithNoConnectionShowsItsMessage() {
        signIn("09140000005")
        val activity = open("note")
        type("یادداشت سوم")
        // Set only after typing, so only the save meets the offline backend.
        stub("stub/offline", "{\"offline\":true}")
        try {
            tap("ذخیره")
            waitFor(hasText("ذخیره نشد؛ اینترنت رو ببین و دوباره بزن."))
        } finally {
            // Restored in finally so a failed wait cannot leave later tests offline.
            stub("stub/offline", "{\"offline\":false}")
        }
        assertEquals(false, activity.isFinishing)
    }

    @Test fun aNewIntentRebuildsTheWindowOnItsSection() {
        val note = shadowOf(QuickActivity.intent(context, "note")).savedIntent
        // Built with a controller rather than a scenario, so the test can deliver a new intent and
        // watch the window rebuild.
        val window = Robolectric.buildActivity(QuickActivity::class.java, shadowOf(QuickActivity.intent(context, "chat")).savedIntent).setup()
        val first = window.get()
        waitFor(hasText("بپرس") and hasClickAction())
        // A phone rebuilds the window with the intent set last; Robolectric's rebuild takes its controller's.
        ComponentController::class.java.getDeclaredField("intent").apply { isAccessible = true }.set(window, note)
        window.newIntent(note)
        // The first instance has taken the new intent as its own before being replaced.
        assertEquals("note", first.intent.getStringExtra("present.quick"))
        waitFor(hasText("یادداشت تازه"))
        // The old instance is destroyed, and the rebuilt one shows the note section.
        assertEquals(true, first.isDestroyed)
    }

    @Test fun aCalendarNoteIsSentAsAChatTurn() {
        val token = signIn("09140000003")
        val activity = open("cal")
        type("پنجشنبه ساعت ۶ کلاس زبان")
        tap("اضافه کن")
        compose.waitUntil(5_000) { activity.isFinishing }
        // The stored turn is a fixed prefix followed by the typed text, not the typed text alone.
        waitForMessage(token, "به تقویمم اضافه کن: پنجشنبه ساعت ۶ کلاس زبان")
    }

    @Test fun tasksListsTheUsersTasksAndATapOpensOneInTheApp() {
        val token = signIn("09140000004")
        val jobs = runBlocking { api.get("api/v1/tasks/jobs/", emptyMap(), token) }.getJSONArray("results")
        // Maps each title to its job so the tapped row can be matched to its id; if two jobs share
        // a title, only the last is kept.
        val byTitle = (0 until jobs.length()).map(jobs::getJSONObject).associateBy { it.getString("title") }
        val activity = open("tasks")
        // Waits until any of the user's titles is on screen, then takes the first visible one to
        // tap.
        compose.waitUntil(30_000) { byTitle.keys.any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        val title = byTitle.keys.first { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(title)).performClick()
        // Robolectric records activities the app starts in the application shadow, so the main
        // app's intent is read from there.
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals("task", started.getStringExtra("present.open"))
        // The task id is passed as a string in present.ref.
        assertEquals(byTitle.getValue(title).getLong("id").toString(), started.getStringExtra("present.ref"))
        assertEquals(true, activity.isFinishing)
    }

    @Test fun tasksOffersTheFullTasksScreen() {
        signIn("09140000006")
        val activity = open("tasks")
        tap("همهٔ کارها")
        assertEquals("tasks", shadowOf(context as Application).nextStartedActivity.getStringExtra("present.open"))
        assertEquals(true, activity.isFinishing)
    }

    @Test fun talkOpensTheVoicePaneAndDismissDropsIt() {
        // Granted up front so the voice pane can record without asking.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears half a second of talk, then nothing new while the user thinks, as a
        // phone's would. (Robolectric's own hands over silence as fast as it is read: 3.5 s of it
        // end the turn with a send before the dismiss is tapped, and the send outlives the test.)
        var heard = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // After 8,000 samples, every read sleeps 5 ms and returns none, so time passes
                // with no new audio. Whole buffers are filled at a time, so the count can pass
                // 8,000 before this starts.
                if (heard >= 8_000) {
                    Thread.sleep(5)
                    return 0
                }
                // A sine of amplitude 8000, advancing 0.3 radians per sample, so the recording
                // holds sound rather than zeros.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * sin(heard++ * 0.3)).toInt().toShort()
                return sizeInShorts
            }
        })
        try {
            // The clock moves only when advanced, so the pane's timing follows the steps below.
            compose.mainClock.autoAdvance = false
            val activity = open("talk")
            compose.mainClock.advanceTimeBy(500)
            waitFor(hasText("بگو چی کار برات بکنم", substring = true))
            compose.onNode(hasText("نمی‌خوام") and hasClickAction()).performClick()
            compose.mainClock.advanceTimeBy(1_000)
            // Each poll moves the clock 100 ms so the dismissal can run its course; the window
            // must be finishing within 5 s.
            compose.waitUntil(5_000) { compose.mainClock.advanceTimeBy(100); activity.isFinishing }
        } finally {
            // Cleared so later tests get Robolectric's own audio source again.
            ShadowAudioRecord.clearSource()
        }
    }
}
