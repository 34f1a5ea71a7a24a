/*
 * Tests the tasks screen of MainActivity against the backend, and the parts of the tasks feature
 * on their own. Each UI test signs in a fresh phone number, reads that user's jobs over JsonApi to
 * learn ids, titles and states, and opens the Tasks destination from the shell menu. It then finds
 * rows by their task-<id> tag inside the feature-tasks list. stub() calls between steps change a
 * task's state or the backend's behaviour, so the screen can be checked after a refresh, an
 * answer, a cancel and a failed call. The last two tests check JsonTasksSource with fake get and
 * post functions, and the label and duration helpers with fixed numbers.
 */
package ir.brasalio.present

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.tasks.JsonTasksSource
import ir.brasalio.present.feature.tasks.TaskRow
import ir.brasalio.present.feature.tasks.formatDuration
import ir.brasalio.present.feature.tasks.taskDuration
import ir.brasalio.present.feature.tasks.taskFailureLabel
import ir.brasalio.present.feature.tasks.taskStateLabel
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TasksTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api = JsonApi(BuildConfig.API_URL)

    @Before fun standIns() {
        backend()
    }

    /** Signs a new user in on the phone; returns the access token. */
    private fun signIn(phone: String): String = runBlocking {
        // Stores the session in a KeystoreSessionStore for BuildConfig.API_URL, the URL the app is
        // built with.
        val auth = AuthRepository(api, KeystoreSessionStore(context, BuildConfig.API_URL))
        auth.requestCode(phone)
        auth.verifyCode(phone, otp(phone))
        auth.accessToken()!!
    }

    /** The user's first page of tasks as the backend holds them. */
    private fun jobs(token: String): List<JSONObject> = runBlocking {
        // Returns the first page of results only; the tests below rely on it holding the 20 newest
        // tasks.
        val results = api.get("api/v1/tasks/jobs/", emptyMap(), token).getJSONArray("results")
        (0 until results.length()).map { results.getJSONObject(it) }
    }

    private fun launchTasks(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).also {
            // Runs after the activity is up: opens the menu and the Tasks destination before the
            // scenario is handed back.
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText(Destination.Tasks.label).performClick()
        }

    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Succeeds once nothing matches, waiting up to 30 s.
     */
    private fun waitGone(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the list to the task [id] and waits until its row says [text]. */
    private fun row(id: Long, text: String? = null) {
        // Waits until neither of these two texts is shown, the second matched as a substring, so
        // the scroll below meets loaded rows.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("تسکی انجام نشده") or hasText("در حال دریافت", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Scrolls the feature-tasks container until the row tagged task-<id> is in view.
        compose.onNodeWithTag("feature-tasks").performScrollToNode(hasTestTag("task-$id"))
        // Matches text as a substring of the row, so a state label can be found inside a longer
        // line.
        if (text != null) waitFor(hasTestTag("task-$id") and hasText(text, substring = true))
    }

    private fun open(id: Long) {
        row(id)
        compose.onNodeWithTag("task-$id").performClick()
        // Waits for the detail pane, tagged task-detail, to appear.
        waitFor(hasTestTag("task-detail"))
    }

    private fun tap(text: String, scroll: Boolean = true) {
        waitFor(hasText(text) and hasClickAction())
        // With scroll false, the node is clicked where it is, without performScrollTo.
        compose.onNode(hasText(text) and hasClickAction()).apply { if (scroll) performScrollTo() }.performClick()
    }

    @Test fun theListShowsTheUsersTasksReloadsAndPagesBack() {
        val token = signIn("09130000001")
        val page = jobs(token)
        val newest = page.first()
        launchTasks().use {
            // The newest job is first in the backend's list, and its title must show.
            row(newest.getLong("id"), newest.getString("title"))
            // A change on the backend shows after a refresh.
            stub("stub/tasks/${newest.getLong("id")}/state", """{"state":"done"}""")
            tap("به‌روزرسانی")
            row(newest.getLong("id"), taskStateLabel("done"))
            // 25 seeded tasks: the 20 newest, then the older ones on the next page.
            val oldest = page.last().getLong("id") - 5
            // The oldest task is absent before paging, which shows the first page stops short of
            // it.
            assertEquals(0, compose.onAllNodes(hasTestTag("task-$oldest")).fetchSemanticsNodes().size)
            compose.onNodeWithTag("feature-tasks").performScrollToNode(hasText("بیشتر"))
            tap("بیشتر")
            // After loading more, the oldest task's row can be scrolled to.
            row(oldest)
        }
    }

    @Test fun aTaskOpensWithItsLabelsTimingAndPagedSteps() {
        val token = signIn("09130000002")
        val page = jobs(token)
        // Takes the first failed and the first running job on the page; first throws if the page
        // has none.
        val failed = page.first { it.getString("state") == "fail" }
        val running = page.first { it.getString("state") == "run" }
        launchTasks().use {
            row(failed.getLong("id"), taskStateLabel("fail"))
            open(failed.getLong("id"))
            // The backend's failure code is shown through taskFailureLabel, the same helper this
            // check calls.
            waitFor(hasText(taskFailureLabel(failed.getString("failure_code"))))
            // The last step failed; the run took from creation to the last step (4 steps, 20 s apart).
            waitFor(hasText("جست‌وجو · ناموفق"))
            // Four steps 20 s apart make 80 s, shown as 1:20.
            waitFor(hasText("1:20"))
            compose.onNode(hasContentDescription("بازگشت")).performClick()
            // The back button is found by its content description, and the detail must close
            // before the next one opens.
            waitGone(hasTestTag("task-detail"))
            // 25 steps: a first page of 20, then the rest.
            open(running.getLong("id"))
            // Shows the first 20 steps with a plus while more remain; loading more brings the
            // count to 25.
            waitFor(hasText("پیشرفت 20+"))
            tap("ادامه‌ی مرحله‌ها")
            waitFor(hasText("پیشرفت 25"))
        }
    }

    @Test fun aSettledTaskShowsItsSettlementOnceInItsReport() {
        val ok = jobs(signIn("09130000009")).first { it.getString("state") == "ok" }
        launchTasks().use {
            open(ok.getLong("id"))
            waitFor(hasText("گزارش اجرا"))
            // The report card's chip and the state row of the task's information.
            assertEquals(2, compose.onAllNodes(hasText(taskStateLabel("ok")) and hasAnyAncestor(hasTestTag("task-detail"))).fetchSemanticsNodes().size)
        }
    }

    @Test fun answeringTheQuestionReplacesTheTaskInTheListAndTheDetail() {
        val token = signIn("09130000003")
        // The first job awaiting an answer; its question's prompt is checked below.
        val asking = jobs(token).first { it.getString("state") == "ask" }
        val id = asking.getLong("id")
        launchTasks().use {
            open(id)
            waitFor(hasText(asking.getJSONObject("question").getString("prompt")))
            // Taps the choice by its label; the same label later comes back as the stored answer's
            // summary.
            tap("سفید")
            // The prompt goes with the ask state, in the open detail and in the list behind it.
            waitGone(hasText(asking.getJSONObject("question").getString("prompt")))
            // The list row behind the detail must show the done label without a refresh.
            waitFor(hasTestTag("task-$id") and hasText(taskStateLabel("done"), substring = true))
        }
        // After the scenario closes, the backend must hold both the new state and the answer.
        val after = jobs(token).first { it.getLong("id") == id }
        assertEquals("done", after.getString("state"))
        assertEquals("سفید", after.getJSONObject("answer").getString("summary"))
    }

    @Test fun cancellingATaskReplacesIt() {
        val token = signIn("09130000004")
        val running = jobs(token).first { it.getString("state") == "run" }
        val id = running.getLong("id")
        launchTasks().use {
            open(id)
            tap("لغو تسک")
            // The list row must change to the cancelled label while the detail stays open.
            waitFor(hasTestTag("task-$id") and hasText(taskStateLabel("cancel"), substring = true))
            // The open detail shows the cancelled task, which offers no cancel any more.
            waitGone(hasText("لغو تسک") and hasClickAction())
            compose.onNodeWithTag("task-detail").assertExists()
        }
        // The backend confirms the cancel.
        assertEquals("cancel", jobs(token).first { it.getLong("id") == id }.getString("state"))
    }

    @Test fun aLiveTaskShowsItsCurrentStep() {
        val token = signIn("09130000005")
        val run = runBlocking {
            val session = api.get("api/v1/agent/sessions/primary/", emptyMap(), token).getLong("id")
            // A fresh client_id and the content "browser" are posted as a run in the user's
            // primary session.
            val body = JSONObject().put("client_id", UUID.randomUUID().toString()).put("content", "browser")
            api.post("api/v1/agent/sessions/$session/runs/", body, token).getLong("id")
        }
        // The run makes a task and starts reading a page in the phone's browser.
        compose.waitUntil(30_000) { jobs(token).any { it.optJSONObject("live")?.optString("operation") == "read" } }
        val live = jobs(token).first { it.has("live") }
        try {
            launchTasks().use {
                row(live.getLong("id"), live.getString("title"))
                tap("زنده")
                waitFor(hasTestTag("live-task-step") and hasText("Cupi دارد صفحه را می‌خواند."))
                // Tapped without scrolling, with the text matched whole.
                tap("مرحله‌ها: ۱", scroll = false)
                waitFor(hasText("جست‌وجو · انجام شد"))
            }
        } finally {
            // Cancels the run in finally, so it is stopped whether the test passes or fails.
            runBlocking { api.post("api/v1/agent/runs/$run/cancel/", JSONObject(), token) }
        }
    }

    @Test fun aSignInFailureEmptiesTheList() {
        val token = signIn("09130000006")
        val newest = jobs(token).first()
        launchTasks().use {
            row(newest.getLong("id"), newest.getString("title"))
            // The backend forgets the user: the token and its renewal are refused.
            stub("stub/reset", "{}")
            tap("به‌روزرسانی")
            // The list shows the sign-in message, matched as a substring, and drops the row it
            // showed before.
            waitFor(hasText("برای دیدن تسک‌ها وارد حساب شوید.", substring = true))
            waitGone(hasTestTag("task-${newest.getLong("id")}"))
        }
    }

    @Test fun aFailedAnswerOnlySetsTheAnswerMessage() {
        val token = signIn("09130000007")
        val asking = jobs(token).first { it.getString("state") == "ask" }
        val id = asking.getLong("id")
        launchTasks().use {
            open(id)
            // The question closes on the backend while the phone still shows it.
            stub("stub/tasks/$id/state", """{"state":"done"}""")
            tap("سفید")
            waitFor(hasText("ثبت پاسخ تأیید نشد؛ دوباره تلاش کنید.", substring = true))
            // The detail and the list keep the task as it was.
            compose.onNode(hasText(asking.getJSONObject("question").getString("prompt"))).assertExists()
            // Neither the prompt in the detail nor the ask label in the list has changed.
            compose.onNode(hasTestTag("task-$id") and hasText(taskStateLabel("ask"), substring = true)).assertExists()
        }
    }

    @Test fun aFailedCancelDropsTheSelection() {
        val token = signIn("09130000008")
        val running = jobs(token).first { it.getString("state") == "run" }
        val id = running.getLong("id")
        launchTasks().use {
            open(id)
            // The task ends on the backend first, so the cancel below fails.
            stub("stub/tasks/$id/state", """{"state":"done"}""")
            tap("لغو تسک")
            waitFor(hasText("لغو تسک تأیید نشد؛ وضعیت را دوباره بررسی کنید.", substring = true))
            // After the failed cancel, the detail closes.
            waitGone(hasTestTag("task-detail"))
        }
    }

    @Test fun jsonTasksSourceSendsCursorsAndReadsKeysStrictly() = runBlocking {
        val calls = mutableListOf<String>()
        // Every get except a steps path answers with this object's current value; the test
        // replaces it before each list call.
        var answer = JSONObject()
        val job = """{"id":5,"title":"t","state":"ask","created_at":"2025-01-01T10:00:00+03:30",
            "question":{"id":"${UUID(0, 1)}","prompt":"p","choices":[{"id":"a","label":"A"}]},"live":{"run_id":9}}"""
        val source = JsonTasksSource(
            get = { path, query ->
                calls += "$path $query"
                JSONObject(if (path.endsWith("steps/")) """{"results":[{"id":1,"kind":"open","outcome":"ok"}],"next_after":null}""" else answer.toString())
            },
            post = { path, body -> calls += "$path $body"; JSONObject(job) },
        )
        answer = JSONObject("""{"results":[$job],"next_before":4}""")
        val first = source.list()
        // next_before becomes the cursor for the next, older page.
        assertEquals(4L, first.nextBefore)
        val row = first.rows.single()
        // Absent optional keys take their defaults.
        assertEquals("", row.failureCode)
        assertNull(row.updatedAt)
        assertEquals(false, row.live!!.userControl)
        // The +03:30 offset is applied, so the value is the UTC instant in epoch milliseconds.
        assertEquals(1735713000000L, row.createdAt)
        answer = JSONObject("""{"results":[],"next_before":null}""")
        // list(42) sends before=42; a null next_before means there is no older page.
        assertNull(source.list(42).nextBefore)
        // steps(5, 7) sends after=7; a null next_after means there are no further steps.
        assertNull(source.steps(5, 7).nextAfter)
        source.answer(5, UUID(0, 1), "a")
        source.cancel(5)
        // An empty query map prints as {}, the answer posts only choice_id, and cancel posts an
        // empty body.
        assertEquals(
            listOf(
                "api/v1/tasks/jobs/ {}", "api/v1/tasks/jobs/ {before=42}", "api/v1/tasks/jobs/5/steps/ {after=7}",
                "api/v1/tasks/jobs/5/questions/${UUID(0, 1)}/answer/ {\"choice_id\":\"a\"}", "api/v1/tasks/jobs/5/cancel/ {}",
            ),
            calls,
        )
        // A missing required key fails the call.
        answer = JSONObject("""{"results":[{"id":1,"state":"run"}],"next_before":null}""")
        // This row lacks title and created_at, so parsing throws instead of filling defaults.
        assertThrows(JSONException::class.java) { runBlocking { source.list() } }
        answer = JSONObject("""{"next_before":null}""")
        // A response with no results key also throws.
        assertThrows(JSONException::class.java) { runBlocking { source.list() } }
        // Makes the runBlocking body end in Unit, so the test method returns nothing, as JUnit
        // requires.
        Unit
    }

    @Test fun labelsAndTimingFollowTheStateRules() {
        // The cancel label depends on the code passed with it.
        assertEquals("متوقف شد", taskStateLabel("cancel", "USER_CONTROL_TIMEOUT"))
        assertEquals("لغو شد", taskStateLabel("cancel", "USER_DECLINED"))
        assertEquals("انجام این تسک ناموفق بود.", taskFailureLabel("site_down"))
        // Times are in milliseconds: created at 10,000 and last changed at 135,000.
        val task = TaskRow(1, "t", "done", "", createdAt = 10_000, updatedAt = 135_000)
        // A finished task runs to its last change, an open one to now; a reversed span is zero.
        assertEquals("2:05", taskDuration(task, now = 999_999))
        // Running: 60,000 - 10,000 = 50,000 ms, shown as 0:50.
        assertEquals("0:50", taskDuration(task.copy(state = "run"), now = 60_000))
        // A done task with no last change shows a dash instead of a time.
        assertEquals("—", taskDuration(task.copy(updatedAt = null), now = 0))
        assertEquals("0:00", formatDuration(-5_000))
    }
}
