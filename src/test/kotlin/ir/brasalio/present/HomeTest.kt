package ir.brasalio.present

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.home.HomeCache
import ir.brasalio.present.feature.home.HomeOffline
import ir.brasalio.present.feature.home.RichNoteEditor
import ir.brasalio.present.feature.home.cache.HomeCacheDatabase
import ir.brasalio.present.feature.home.homeCacheScope
import ir.brasalio.present.feature.home.liveHasPending
import ir.brasalio.present.feature.home.parseArt
import ir.brasalio.present.feature.home.parsePanels
import ir.brasalio.present.feature.home.solarCalendar
import ir.brasalio.present.feature.home.weekStart
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Uses the same base URL as the app, so the checks read back what the screens wrote.
     */
    private val api = JsonApi(BuildConfig.API_URL)
    /**
     * Taken in the Asia/Tehran zone, the same zone the month check converts in, so week starts and
     * day tags line up.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Tehran"))
    /**
     * Set anew by each home() call; get() reads its token, so get() only works inside or after
     * home(), and lateinit throws otherwise.
     */
    private lateinit var auth: AuthRepository

    @Before fun standIns() {
        backend()
        // The topic art animates for ever: the clock moves only when told to.
        compose.mainClock.autoAdvance = false
    }

    /** Signs [phone] in (a new user with the stand-in's seeds), opens the Home tab, runs [block]. */
    private fun home(phone: String, block: (ActivityScenario<MainActivity>) -> Unit) {
        // A new repository on each call, so the second home() in one test replaces auth and its
        // token with the new user's.
        auth = AuthRepository(api, KeystoreSessionStore(context, BuildConfig.API_URL))
        // Requests a code, then verifies it with the otp helper's code for [phone], so the user is
        // signed in before the activity starts.
        runBlocking { auth.requestCode(phone); auth.verifyCode(phone, otp(phone)) }
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            click(Tab.Home.label)
            // Waits for a seeded panel title, so panels are on screen before the chat check and
            // the block run.
            see("طلا و ارز")
            // The chat refuses a turn while it loads its session, as a panel's turns go through it.
            until { chatReady(it) }
            block(it)
        }
    }

    /**
     * Blocking GET under the current user's access token, returning the parsed JSON object.
     */
    private fun get(path: String, query: Map<String, String> = emptyMap()) = runBlocking { api.get(path, query, auth.accessToken()) }

    /**
     * Counts every node whose text contains [text] anywhere. A text shown both in a row and in a
     * notice therefore counts 2.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    /**
     * Each poll first advances the paused main clock by 100 ms, because autoAdvance is off and
     * delays and animations would not move otherwise. waitUntil gives up after 30 seconds.
     */
    private fun until(what: () -> Boolean) = compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(100); what() }

    private fun see(text: String) = until { count(text) > 0 }

    private fun gone(text: String) = until { count(text) == 0 }

    // Clicks through the node's own click action, wherever the page is scrolled.
    private fun SemanticsNodeInteraction.tap() {
        performSemanticsAction(SemanticsActions.OnClick)
        // Gives what the click starts 700 ms of the hand-driven clock before the next check.
        compose.mainClock.advanceTimeBy(700)
    }

    private fun click(text: String) {
        // hasText without substring matches a node's whole text, so longer labels that merely
        // contain [text] are not waited on.
        until { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // Taps the first of possibly several matching clickable nodes.
        compose.onAllNodes(hasText(text) and hasClickAction())[0].tap()
    }

    private fun tagged(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The user's panels in the order the backend returns them, as a plain list of JSON objects.
     */
    private fun panels(): List<JSONObject> = get("api/v1/panels/").getJSONArray("panels").let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test fun aPanelAskedForInWordsComesOntoHome() = home("09121110011") {
        // Ids before the request; afterwards exactly one new id must appear.
        val before = panels().map { it.getLong("id") }
        compose.onNodeWithTag("shell-menu").tap()
        click("پنل تازه")
        compose.onNodeWithTag("new-panel-words").performTextInput("قیمت دلار")
        compose.onNodeWithTag("new-panel-send").tap()
        // Sent as a chat turn: its run's panel_created shows on the Chat tab.
        until { tagged("chat-panel") }
        // single throws unless exactly one panel is new, so a missing panel or a doubled creation
        // both fail here.
        val created = panels().single { it.getLong("id") !in before }
        click(Tab.Home.label)
        see(created.getString("title"))
    }

    @Test fun aPanelsArtworkIsAskedOfTheAgentAndDrawn() = home("09121110012") {
        // The second panel in server order; the footer chip's test tag carries its id.
        val todays = panels()[1].getLong("id")
        // The footer's artwork chip sends a chat turn naming the panel.
        compose.onNodeWithTag("panel-art-$todays").tap()
        see("کارهای امروز» کشیده شد")
        // The panel's stored art now holds exactly one shape.
        assertEquals(1, panels()[1].getJSONObject("art").getJSONArray("shapes").length())
        click(Tab.Home.label)
        see("طلا و ارز")
        // Drawn: the chip is gone.
        until { !tagged("panel-art-$todays") }
    }

    @Test fun panelsShowTheirBlocksAndAListRowOpensItsSheet() = home("09121110001") {
        // metric, spark, text; progress and list; the art-drawn weather panel
        for (text in listOf("طلای ۱۸ عیار", "▲ ۱٫۲٪", "دلار در هفت روز", "قیمت‌ها آزمایشی‌اند.", "۳ از ۵", "خرید نان", "هوای تهران")) see(text)
        // A row with a link opens the link sheet, whose button opens the page.
        click("جلسهٔ تیم")
        // The link sheet is open once its open button's tag is present.
        until { tagged("panel-item-open") }
        compose.onNodeWithTag("panel-item-open").tap()
        // Robolectric records activities started through the application, so the VIEW intent the
        // sheet fired is the next one taken here.
        val opened = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The row's URL arrives unchanged as the intent's data.
        assertEquals(Uri.parse("https://meet.google.com/"), opened.data)
        // A row without one offers the task action.
        click("تمدید اینترنت")
        click("📝 افزودن به کارها")
        see("انجام شد ✓")
    }

    @Test fun aPanelsMenuRemovesMovesAndRefreshes() = home("09121110002") {
        // Destructures the first three ids; the first panel, removed next, is not kept.
        val (_, todays, weather) = panels().map { it.getLong("id") }
        // Opens that panel's menu through its content description.
        compose.onNode(hasContentDescription("گزینه‌های پنل طلا و ارز")).tap()
        click("حذف پنل")
        gone("طلای ۱۸ عیار")
        // The backend now lists only the other two panels, in their old order.
        until { panels().map { it.getLong("id") } == listOf(todays, weather) }
        // Move down, as the accessibility action offers it.
        val card = compose.onNodeWithTag("home-panel-$todays").fetchSemanticsNode()
        // Invokes the card's custom accessibility action directly on the UI thread, as a screen
        // reader would. single fails if that label is missing or repeated.
        compose.runOnUiThread { card.config[SemanticsActions.CustomActions].single { it.label == "انتقال به پایین" }.action() }
        // After the move down, the two panels swap places on the backend.
        until { panels().map { it.getLong("id") } == listOf(weather, todays) }
        click("تازه‌سازی پنل‌ها")
        see("در حال تازه‌سازی…")
        see("به‌روز شده")
    }

    /**
     * Two separate sign-ins, one per home() block, so accepting and switching off both start from
     * a fresh suggestion.
     */
    @Test fun theSuggestedPanelIsAcceptedOrDismissedAndTheSwitchSaved() {
        home("09121110003") {
            click("افزودن پنل")
            see("استقلال و پرسپولیس مساوی کردند")
            // Accepting appends the suggested panel at the end of the list.
            assertEquals("اخبار ورزشی", panels().last().getString("title"))
        }
        home("09121110004") {
            see("پیشنهاد: اخبار ورزشی")
            // The switch turns suggestions off: the card hides and the preference is saved on the
            // backend.
            compose.onNodeWithTag("home-suggestions").tap()
            gone("پیشنهاد: اخبار ورزشی")
            assertFalse(get("api/v1/panels/preferences/").getBoolean("suggestions_enabled"))
            compose.onNodeWithTag("home-suggestions").tap()
            see("پیشنهاد: اخبار ورزشی")
            click("نه، ممنون")
            gone("پیشنهاد: اخبار ورزشی")
            // Dismissing keeps suggestions enabled but clears the pending suggestion. until polls
            // because the save may land after the card has hidden.
            until { get("api/v1/panels/preferences/").let { it.getBoolean("suggestions_enabled") && it.isNull("suggestion") } }
        }
    }

    @Test fun thePlannerWeekSwipesDeletesRestoresAndTheMonthPicksADay() = home("09121110005") {
        see("جلسهٔ تیم")
        // The backend's week starting at weekStart(today), with its days keyed by date.
        val week = get("api/v1/planner/week/", mapOf("start" to weekStart(today).toString())).getJSONObject("days")
        // The date key of the day that holds the seeded birthday event, tapped in the month later.
        val birthday = week.keys().asSequence().first { d -> week.getJSONArray(d).let { a -> (0 until a.length()).any { a.getJSONObject(it).getString("title") == "تولد مریم" } } }
        // An event deleted, then restored.
        val rows = compose.onAllNodes(hasText("حذف") and hasClickAction())
        // Waits for exactly two delete actions; the second belongs to the row deleted next.
        until { rows.fetchSemanticsNodes().size == 2 }
        rows[1].tap()
        see("«خرید نان» حذف شد.")
        until { count("خرید نان") == 2 } // the panel's own row and the notice
        click("بازگرداندن")
        gone("حذف شد.")
        // After the restore the count is two again: the notice is gone and the event row is back
        // beside the panel row.
        until { count("خرید نان") == 2 }
        // The month: next, today, and a tapped day that the planner then shows.
        val nextMonth = solarCalendar(today).apply { add(android.icu.util.Calendar.MONTH, 1); set(android.icu.util.Calendar.DAY_OF_MONTH, 15) }
            .let { java.time.Instant.ofEpochMilli(it.timeInMillis).atZone(ZoneId.of("Asia/Tehran")).toLocalDate() }
        // nextMonth is the 15th of the following solar month, converted back to a Tehran
        // LocalDate. Every month has a 15th, so that day's tag appears only once the grid has
        // moved on.
        click("تقویم ماه")
        see("تولد مریم")
        // Not shown yet, since the grid opens on the current month.
        assertFalse(tagged("home-month-day-$nextMonth"))
        compose.onNode(hasContentDescription("ماه بعد")).tap()
        until { tagged("home-month-day-$nextMonth") }
        // The today button inside the month sheet; the ancestor filter skips any other clickable
        // today label on Home.
        compose.onNode(hasText("امروز") and hasClickAction() and hasAnyAncestor(hasTestTag("home-month"))).tap()
        until { !tagged("home-month-day-$nextMonth") && count("تولد مریم") > 0 }
        // Tapping the birthday's day closes the month and moves the planner to that day.
        compose.onNodeWithTag("home-month-day-$birthday").tap()
        until { !tagged("home-month") }
        see("کیک یادت نرود")
        // The week swiped on by one.
        val top = { tag: String -> compose.onNodeWithTag(tag).fetchSemanticsNode().positionInRoot.y }
        // The scroll that brings the week strip's top up to the Home list's top, so the swipe
        // lands on the strip.
        val by = top("home-week") - top("home")
        compose.onNodeWithTag("home").performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, by) }
        compose.mainClock.advanceTimeBy(500)
        // A right swipe moves to the following week, whose first day then gets its own day tag.
        compose.onNodeWithTag("home-week").performTouchInput { swipeRight() }
        until { tagged("home-day-${weekStart(today).plusWeeks(1)}") }
    }

    @Test fun notesAreSearchedFilteredAndPaged() = home("09121110006") {
        // Adds 20 notes directly, so the list spans more than one page and the seeded notes appear
        // only after loading more.
        runBlocking { repeat(20) { api.post("api/v1/notes/", JSONObject().put("title", "برگه $it").put("body_html", "<p>x</p>"), auth.accessToken()) } }
        click("همهٔ یادداشت‌ها")
        see("برگه 19")
        assertEquals(0, count("فهرست خرید"))
        click("بیشتر")
        see("فهرست خرید")
        compose.onNodeWithTag("home-notes-search").performTextInput("سفر")
        // The query matches one seeded note; the added notes and the other seeded ones drop out.
        until { count("ایده‌های سفر") == 1 && count("برگه") == 0 && count("فهرست خرید") == 0 }
        // Clears the query first, so only the filter narrows the list next.
        compose.onNodeWithTag("home-notes-search").performTextReplacement("")
        click("کار")
        until { count("جلسهٔ دوشنبه") == 1 && count("کتاب‌هایی که باید خواند") == 1 && count("فهرست خرید") == 0 && count("برگه") == 0 }
    }

    /** The editor's WebView, made ready as its page would; its scripts don't run here. */
    private fun editor(scenario: ActivityScenario<MainActivity>): WebView {
        var found: WebView? = null
        until {
            // Walks the activity's whole view tree for the first RichNoteEditor, retrying on each
            // poll until composition has added it.
            scenario.onActivity { a -> found = views(a.window.decorView).filterIsInstance<RichNoteEditor>().firstOrNull() }
            found != null
        }
        val web = found!!
        // Calls the client's page-finished hook by hand, as no page loads here; the URL is only
        // passed along.
        web.webViewClient.onPageFinished(web, "https://home-note-editor.invalid/")
        // Answers the last script the editor evaluated with null, completing that callback as the
        // page would.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        compose.mainClock.advanceTimeBy(200)
        return web
    }

    /**
     * Depth-first sequence of [v] and all its descendants, each parent before its children.
     */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else emptySequence()

    /** Saves from the editor, handing back [html] as the page's edited content; true once it closed. */
    private fun save(web: WebView, html: String, closes: Boolean = true) {
        click("ذخیره")
        // Answers the save's script with the HTML quoted as a JSON string, the form in which
        // evaluateJavascript hands values back.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(html))
        // A refused save keeps the editor open, so callers pass closes = false there.
        if (closes) until { !tagged("home-note") }
    }

    @Test fun aNoteIsWrittenEditedRefusedWhenStaleAndDeleted() = home("09121110007") { scenario ->
        // A new note.
        click("یادداشت تازه")
        // The title is typed once the editor is ready, then the note is saved with a body.
        save(editor(scenario).also { compose.onNodeWithTag("home-note-title").performTextInput("خرید هفته") }, "<p>برنج</p>")
        val notes = get("api/v1/notes/", mapOf("view" to "list")).getJSONArray("results")
        // Picks the new note's id out of the list view by its title.
        val id = (0 until notes.length()).map { notes.getJSONObject(it) }.first { it.getString("title") == "خرید هفته" }.getLong("id")
        // Edited and saved against the version it was opened at.
        click("خرید هفته")
        // Waits for the loaded title before replacing it, so the replacement acts on the loaded
        // text.
        compose.onNodeWithTag("home-note-title").apply { see("خرید هفته") }.performTextReplacement("خرید ماه")
        save(editor(scenario), "<p>برنج و روغن</p>")
        get("api/v1/notes/$id/").let { assertEquals("خرید ماه", it.getString("title")); assertEquals("<p>برنج و روغن</p>", it.getString("body_html")) }
        // Changed elsewhere meanwhile: the stale save is refused and shows why.
        click("خرید ماه")
        val web = editor(scenario)
        // Patches the note out of band with its current updated_at, so the backend accepts the
        // change and the open editor's version becomes stale.
        runBlocking { api.patch("api/v1/notes/$id/", JSONObject().put("expected_updated_at", get("api/v1/notes/$id/").getString("updated_at")).put("title", "از جای دیگر"), auth.accessToken()) }
        save(web, "<p>کهنه</p>", closes = false)
        see("این یادداشت در جای دیگری تغییر کرده است.")
        // The refused save left the other change in place.
        assertEquals("از جای دیگر", get("api/v1/notes/$id/").getString("title"))
        click("حذف یادداشت")
        see("یادداشت‌ها (۴)")
        assertEquals(0, count("از جای دیگر"))
    }

    @Test fun offlineTheCachedPlannerAndNotesShowAndSignOutClearsThem() {
        // Captured inside home(), then used for the cache check after sign-out.
        var scope: String? = null
        home("09121110008") { scenario ->
            see("فهرست خرید")
            // The scope the cache derives from the base URL and this user's token, kept for
            // reading the cache directly later.
            scope = homeCacheScope(BuildConfig.API_URL, runBlocking { auth.accessToken()!! })
            stub("stub/offline", "{\"offline\":true}")
            try {
                scenario.recreate()
                click(Tab.Home.label)
                // A cached-copy banner marks the fallback.
                see("نسخهٔ ذخیره‌شده")
                see("جلسهٔ تیم")
                see("فهرست خرید")
            } finally {
                stub("stub/offline", "{\"offline\":false}")
            }
            compose.onNodeWithTag("shell-menu").performClick()
            click(Destination.Account.label)
            click("خروج از حساب")
            see("ارسال کد")
        }
        val week = mapOf("start" to weekStart(today).toString())
        try {
            // The online call fails as offline, so a read under the old scope must throw
            // HomeOffline. Returning instead means sign-out left the copy behind.
            runBlocking { HomeCache(context).read(scope, "api/v1/planner/week/", week) { throw HomeOffline() } }
            fail("the signed-out user's copy is still served")
        } catch (_: HomeOffline) {
        }
    }

    @Test fun theCacheServesACopyOnlyWhenOfflineWithinItsAgeAndScope() = runBlocking {
        val cache = HomeCache(context)
        val notes = mapOf("view" to "home")
        // An online call that fails as offline, the only failure that read falls back on.
        val offline: suspend () -> JSONObject = { throw HomeOffline() }
        // True when read throws an IOException, which in the offline cases is the HomeOffline
        // thrown by offline.
        suspend fun fails(scope: String?, path: String, query: Map<String, String>, online: suspend () -> JSONObject) =
            try { cache.read(scope, path, query, online); false } catch (_: IOException) { true }
        // Online reads store copies: notes and panels under scope a, the week and notes under the
        // null scope.
        assertEquals(1, cache.read("a", "api/v1/notes/", notes) { JSONObject().put("n", 1) }.getInt("n"))
        cache.read("a", "api/v1/panels/", emptyMap()) { JSONObject().put("p", 1) }
        cache.read(null, "api/v1/planner/week/", emptyMap()) { JSONObject().put("w", 1) }
        cache.read(null, "api/v1/notes/", notes) { JSONObject().put("n", 1) }
        // Offline, the stored notes copy comes back marked with _present_cached.
        cache.read("a", "api/v1/notes/", notes, offline).let { assertEquals(1, it.getInt("n")); assertTrue(it.getBoolean("_present_cached")) }
        // Only HomeOffline falls back; other scopes, other paths, a null scope have no copy.
        assertTrue(fails("a", "api/v1/notes/", notes) { throw IOException("refused") })
        assertTrue(fails("b", "api/v1/notes/", notes, offline))
        // Panels were read online under scope a, yet no copy is served for that path.
        assertTrue(fails("a", "api/v1/panels/", emptyMap(), offline))
        // Nothing stored under the null scope is served.
        assertTrue(fails(null, "api/v1/planner/week/", emptyMap(), offline))
        // A copy older than its age is not served.
        val db = HomeCache::class.java.getDeclaredField("database").apply { isAccessible = true }.get(cache) as HomeCacheDatabase
        // Eight days ago: 8 × 24 × 3600 × 1000 = 691,200,000 ms before now.
        val old = System.currentTimeMillis() - 8L * 24 * 3600 * 1000
        // The row's key is the path followed by the query as JSON, {} for no query, so read looks
        // it up for this path.
        withContext(Dispatchers.IO) { db.responses().write(HomeCacheDatabase.Response("a", "api/v1/planner/week/{}", "{\"w\":1}", old), old - 1) }
        assertTrue(fails("a", "api/v1/planner/week/", emptyMap(), offline))
        // Invalidating notes for scope a removes its notes copy as well.
        cache.invalidateNotes("a")
        assertTrue(fails("a", "api/v1/notes/", notes, offline))
    }

    @Test fun thePanelsWalkCapsAndSkipsBadBlocks() {
        fun items(n: Int, f: (Int) -> JSONObject) = JSONArray((0 until n).map(f))
        val blocks = JSONArray()
            .put("not an object")
            .put(JSONObject().put("type", "unknown"))
            .put(JSONObject().put("type", "metric").put("items", items(5) { JSONObject().put("label", "m$it").put("value", 1234.567) }))
            .put(JSONObject().put("type", "spark").put("points", JSONArray(listOf(1))))
            .put(JSONObject().put("type", "text").put("text", " "))
            .put(JSONObject().put("type", "list").put("items", items(7) { JSONObject().put("title", "r$it").put("url", if (it == 0) "http://x" else "https://x") }))
            .put(JSONObject().put("type", "spark").put("points", JSONArray((1..40).map { it.toDouble() } + "x")))
            .put(JSONObject().put("type", "text").put("text", "t".repeat(200)))
            .put(JSONObject().put("type", "progress"))
        // One panel with a 40-character title and the nine blocks above.
        val panel = parsePanels(JSONObject().put("panels", JSONArray().put(JSONObject().put("id", 7).put("title", "x".repeat(40)).put("blocks", blocks)))).single()
        // The title is cut to 32 characters.
        assertEquals(32, panel.title.length)
        // Four blocks survive, in order. The non-object, the unknown type, the one-point spark,
        // the blank text and the bare progress are dropped.
        assertEquals(listOf("Metric", "Items", "Spark", "Note"), panel.blocks.map { it.javaClass.simpleName })
        val metric = panel.blocks[0] as ir.brasalio.present.feature.home.PanelBlock.Metric
        // Metric keeps 3 of its 5 items, and 1234.567 is shown in Persian digits with a grouping
        // mark and two decimals.
        assertEquals(3, metric.items.size)
        assertEquals("۱٬۲۳۴٫۵۷", metric.items[0].value)
        val list = panel.blocks[1] as ir.brasalio.present.feature.home.PanelBlock.Items
        // The list keeps 5 of its 7 rows; the http URL becomes empty while the https ones stay.
        assertEquals(listOf("", "https://x", "https://x", "https://x", "https://x"), list.items.map { it.url })
        // The spark drops the non-number and keeps the last 30 of its 40 points, 11 to 40.
        assertEquals((11..40).map { it.toDouble() }, (panel.blocks[2] as ir.brasalio.present.feature.home.PanelBlock.Spark).points)
        // The text is cut to 160 characters.
        assertEquals(160, (panel.blocks[3] as ir.brasalio.present.feature.home.PanelBlock.Note).text.length)
        // A response without a panels array gives an empty list.
        assertTrue(parsePanels(JSONObject()).isEmpty())
    }

    @Test fun anUndatedEntryIsPendingOnlyForACountOfTwoOrMore() {
        // A remaining count of 3 is pending; an entry without a number is not.
        assertTrue(liveHasPending("خرید|مورد ۳ مانده"))
        assertFalse(liveHasPending("خرید|مورد کتاب"))
    }

    @Test fun parseArtRejectsOversizeAndBadShapes() {
        // A shape with path d and a fill, or JSON null for none.
        fun shape(d: String, fill: String? = "#112233") = JSONObject().put("d", d).put("fill", fill ?: JSONObject.NULL)
        // 4 + 119 × 5 = 599 characters, under the cap the next shape breaks.
        val long = "M0 0" + " L1 1".repeat(119) // 599 characters
        val shapes = JSONArray()
            .put(shape("M0 0" + " L1 1".repeat(120))) // 604 characters: too long
            .put(shape("M0 0 <script>"))
            .put(shape("M0 0 L1 1", fill = "#12345"))
            .put(shape("M0 0 L1 1", fill = null).put("stroke", "#abcdef").put("width", 99))
        // Eleven long paths and a short one follow, more than the budget admits.
        repeat(11) { shapes.put(shape(long)) }
        shapes.put(shape("M0 0 L2 2"))
        val art = parseArt(JSONObject().put("shapes", shapes))
        // The stroke-only shape, then ten long paths until the 6000-character budget runs out.
        assertEquals(11, art.size)
        // The width of 99 comes back as 6.
        assertEquals(6f, art[0].width)
        assertTrue(art.drop(1).all { it.d == long })
        // Twenty-one short shapes, 0 to 20, are capped at 16.
        assertTrue(parseArt(JSONObject().put("shapes", JSONArray((0..20).map { shape("M0 0 L$it $it") }))).size == 16)
    }
}
