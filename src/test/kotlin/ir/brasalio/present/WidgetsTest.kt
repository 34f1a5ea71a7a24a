/*
 * Tests the home-screen widgets under Robolectric by rendering each Glance widget from a saved
 * snapshot into a real view tree, reading its texts depth-first, and tapping it to see which
 * target the started activity carries. A second path binds every widget receiver with the size
 * from its provider XML, pushes a snapshot built from the planner week API, and polls each
 * widget's view for an expected text, then resets the store and polls for the empty states. The
 * last tests open the app's widget destination through Compose and check whether tapping a card
 * pins a widget or shows the fallback hint. render writes to WidgetStore before composing, so
 * passing null leaves whatever the store already holds.
 */
package ir.brasalio.present

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.notify.EXTRA_OPEN
import ir.brasalio.present.widget.AgendaWidget
import ir.brasalio.present.widget.AgendaWidgetReceiver
import ir.brasalio.present.widget.CalendarWidget
import ir.brasalio.present.widget.CalendarWidgetReceiver
import ir.brasalio.present.widget.MicWidget
import ir.brasalio.present.widget.MicWidgetReceiver
import ir.brasalio.present.widget.PanelWidget
import ir.brasalio.present.widget.PanelWidgetReceiver
import ir.brasalio.present.widget.PresentWidgets
import ir.brasalio.present.widget.TodayWidget
import ir.brasalio.present.widget.TodayWidgetReceiver
import ir.brasalio.present.widget.WidgetDay
import ir.brasalio.present.widget.WidgetEvent
import ir.brasalio.present.widget.WidgetSnapshot
import ir.brasalio.present.widget.WidgetStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.xmlpull.v1.XmlPullParser

@RunWith(AndroidJUnit4::class)
class WidgetsTest {
    /**
     * Only the widget-destination tests drive this rule, through pinFromTheWidgetDestination.
     */
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * 1 of 4 done gives the 25 percent checked later. Five upcoming events let the three-row
     * widgets show their cut. The next title is longer than 16 characters so the Today cut shows.
     * The week's dot counts 5, 1, 0 exercise the two-dot cap.
     */
    private val snapshot = WidgetSnapshot(
        date = "شنبه ۱ مهر", month = "مهر ۱۴۰۴", done = 1, total = 4,
        upcoming = listOf("۱۱", "۱۲", "۱۳", "۱۴", "۱۵").mapIndexed { i, h -> WidgetEvent("رویداد ${i + 1}", "$h:۰۰") },
        nextTitle = "جلسهٔ طراحی با تیم محصول", nextLine = "۲۰ دقیقه دیگه · ۱۱:۰۰",
        week = listOf(WidgetDay("ش", "۱", false, 5), WidgetDay("ی", "۲", true, 1), WidgetDay("د", "۳", false, 0)),
        noteTitle = "خرید", notePreview = "نان و شیر",
    )

    @OptIn(ExperimentalGlanceApi::class)
    private fun render(widget: GlanceAppWidget, s: WidgetSnapshot? = snapshot): View = runBlocking {
        // The widgets read the snapshot from the store, so it must be saved before composing.
        s?.let { WidgetStore.save(context, it) }
        // Composes at a fixed 250×250 dp and inflates the resulting remote views under a throwaway
        // FrameLayout parent.
        widget.compose(context, size = DpSize(250.dp, 250.dp)).apply(context, FrameLayout(context))
    }

    /**
     * Walks depth-first in child order and keeps only TextViews, so images and empty groups add
     * nothing and the list follows layout order.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Pre-order search that can match the root itself; it returns the first hit, or null when
     * nothing matches.
     */
    private fun View.find(test: (View) -> Boolean): View? =
        if (test(this)) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(test) } }

    /** Taps the view found by [test] (or the first clickable one) and tells the target of the app it opened. */
    private fun View.tap(test: (View) -> Boolean = { it.hasOnClickListeners() }): String? {
        // The !! fails the test when no view matches. The click's launch happens only after the
        // main looper is idled.
        find(test)!!.performClick()
        ShadowLooper.idleMainLooper()
        // nextStartedActivity consumes the launch, so each tap sees only its own. The result is
        // null when nothing started or the extra is absent.
        return shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity?.getStringExtra(EXTRA_OPEN)
    }

    @Test fun todayShowsTheRingTheNextTitleAndLineAndOpensTheCalendar() {
        val view = render(TodayWidget())
        // The title is cut to 16 characters; the line is not.
        assertEquals(listOf("جلسهٔ طراحی با ت", "۲۰ دقیقه دیگه · ۱۱:۰۰"), view.texts())
        // The progress ring is drawn as an image, so its presence is checked by view type, not by
        // text.
        assertTrue(view.find { it is android.widget.ImageView } != null)
        assertEquals("cal", view.tap())
        // A default snapshot with no next event falls back to the two empty-state lines.
        assertEquals(listOf("امروز آزاده", "برنامه‌ای نمونده"), render(TodayWidget(), WidgetSnapshot()).texts())
    }

    @Test fun agendaShowsTheDateAndTheFirstThreeUpcomingEvents() {
        val view = render(AgendaWidget())
        // The home screen here is left-to-right, so each row is mirrored: time, then title.
        assertEquals(
            listOf("برنامهٔ امروز", "شنبه ۱ مهر", "۱۱:۰۰", "رویداد 1", "۱۲:۰۰", "رویداد 2", "۱۳:۰۰", "رویداد 3"),
            view.texts(),
        )
        assertEquals("cal", view.tap())
        // A date with no upcoming events ends the list on the all-done line.
        assertEquals("همهٔ کارهای امروز انجام شد.", render(AgendaWidget(), WidgetSnapshot(date = "x")).texts().last())
    }

    @Test fun calendarShowsTheMonthTheWeekThreeEventsAndTheNoteRow() {
        val view = render(CalendarWidget())
        val texts = view.texts()
        // The Calendar widget prefixes the next title and cuts it at 22 characters, unlike Today's
        // 16.
        assertEquals(listOf("مهر ۱۴۰۴", "بعدی: جلسهٔ طراحی با تیم محص"), texts.take(2))
        // The week is reversed for the left-to-right row; at most two dots a day.
        assertEquals(listOf("د", "۳", "", "ی", "۲", "•", "ش", "۱", "••"), texts.subList(2, 11))
        // Indices 11 to 14 hold the first two events. This slice is the third event followed by
        // the note row, whose add label comes before the title and preview.
        assertEquals(listOf("۱۳:۰۰", "رویداد 3", "+ یادداشت", "خرید", "نان و شیر"), texts.subList(15, 20))
        assertEquals("cal", view.tap())
        // Both predicates match the clickable group whose only texts are the given ones, so the
        // add label and the note preview are tapped separately; each opens "note".
        assertEquals("note", view.tap { it.hasOnClickListeners() && it.texts() == listOf("+ یادداشت") })
        assertEquals("note", view.tap { it.hasOnClickListeners() && it.texts() == listOf("خرید", "نان و شیر") })
        // With no month, the date heads it; with nothing next, the empty-state line.
        assertEquals(listOf("شنبه", "برنامه\u200cای در راه نیست"), render(CalendarWidget(), WidgetSnapshot(date = "شنبه")).texts().take(2))
    }

    /**
     * The ldrtl qualifier gives the layout a right-to-left direction, so rows are laid out in
     * source order.
     */
    @Config(qualifiers = "fa-ldrtl")
    @Test fun onARightToLeftHomeScreenRowsKeepTheirOrder() {
        val texts = render(CalendarWidget()).texts()
        // These are the same slices as the left-to-right test, in source order; here the add label
        // moves to the end of the note row.
        assertEquals(listOf("ش", "۱", "••", "ی", "۲", "•", "د", "۳", ""), texts.subList(2, 11))
        assertEquals(listOf("رویداد 3", "۱۳:۰۰", "خرید", "نان و شیر", "+ یادداشت"), texts.subList(15, 20))
    }

    @Test fun micShowsTheFaceTheTitleAndTheBadgeAndOpensTalk() {
        // null skips saving, as the mic widget's texts do not depend on a snapshot.
        val view = render(MicWidget(), null)
        assertEquals(listOf("بگو، گوش می‌دم"), view.texts())
        assertTrue(view.find { it.contentDescription == "صحبت با Cupi" } != null)
        assertEquals("talk", view.tap())
    }

    @Test fun panelShowsTheHintAndOpensTheCalendar() {
        val view = render(PanelWidget(), null)
        assertEquals(listOf("هر پنل شخصی می‌تونه ویجت بشه", "با دکمهٔ + یه پنل بساز تا اینجا ببینیش"), view.texts())
        assertEquals("cal", view.tap())
    }

    @Test fun snapshotJsonRoundTripsAndMissingKeysAreEmpty() {
        // Going through a string checks real serialisation, not just object identity.
        assertEquals(snapshot, WidgetSnapshot.fromJson(JSONObject(snapshot.toJson().toString())))
        assertEquals(25, snapshot.percent)
        // Keys absent from the JSON come back as the constructor defaults.
        assertEquals(WidgetSnapshot(month = "م"), WidgetSnapshot.fromJson(JSONObject("""{"month":"م"}""")))
        WidgetStore.save(context, snapshot)
        assertEquals(snapshot, WidgetStore.load(context))
        WidgetStore.clear(context)
        // After clear, load yields the default snapshot rather than failing.
        assertEquals(WidgetSnapshot(), WidgetStore.load(context))
    }

    /** This week of the stand-in's planner for a new user, as the runtime's calendar pass reads it. */
    private fun plannerSnapshot(): WidgetSnapshot = runBlocking {
        // backend() must run before any request below is made.
        backend()
        val phone = "09120000101"
        val api = JsonApi(BuildConfig.API_URL)
        val auth = AuthRepository(api, KeystoreSessionStore(context, BuildConfig.API_URL))
        auth.requestCode(phone)
        auth.verifyCode(phone, otp(phone))
        val today = LocalDate.now(ZoneId.of("Asia/Tehran"))
        // previousOrSame returns today itself on a Saturday; on a Wednesday it goes back four
        // days.
        val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
        val days = api.get("api/v1/planner/week/", mapOf("start" to start.toString()), auth.accessToken()).getJSONObject("days")
        // Days are keyed by ISO date; getJSONArray throws when a day is missing from the response.
        fun on(d: LocalDate) = days.getJSONArray(d.toString()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val todays = on(today)
        WidgetSnapshot(
            date = today.toString(), total = todays.size,
            upcoming = todays.map { WidgetEvent(it.getString("title"), "%02d:%02d".format(it.getInt("start_minute") / 60, it.getInt("start_minute") % 60)) },
            nextTitle = todays.first().getString("title"),
            week = (0L..6L).map { start.plusDays(it) }.map { WidgetDay(it.dayOfWeek.name.take(2), "${it.dayOfMonth}", it == today, on(it).size) },
        )
    }

    /**
     * Ids begin above 900, so the first placed widget gets 901 and none collides with id 1 used in
     * the update broadcast.
     */
    private var nextId = 900

    /** Binds an id to [receiver]'s provider, with the size that its manifest entry's provider file gives. */
    private fun placed(receiver: Class<out GlanceAppWidgetReceiver>): Int {
        val component = ComponentName(context, receiver)
        // The receiver's meta-data holds the resource id of its provider XML.
        val xml = context.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA)
            .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
        val parser = context.resources.getXml(xml)
        // Advances to the first start tag, the provider root element, so the attributes read below
        // are the root's.
        while (parser.next() != XmlPullParser.START_TAG) Unit
        val size = context.resources.obtainAttributes(parser, intArrayOf(android.R.attr.minWidth, android.R.attr.minHeight))
        val info = AppWidgetProviderInfo().apply {
            provider = component
            minWidth = size.getDimensionPixelSize(0, 0)
            minHeight = size.getDimensionPixelSize(1, 0)
        }
        size.recycle()
        // A zero here means the provider XML declares no minimum size, and the widget would be
        // bound at no size.
        assertTrue(info.minWidth > 0 && info.minHeight > 0)
        return (++nextId).also { shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(it, info) }
    }

    /**
     * Polls for up to 20 seconds; getViewFor stays null until the first draw, and check throws
     * with the texts seen so far.
     */
    private fun waitFor(id: Int, text: String) {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val until = System.currentTimeMillis() + 20_000
        while (manager.getViewFor(id)?.texts()?.contains(text) != true) {
            check(System.currentTimeMillis() < until) { "widget $id never showed $text: ${manager.getViewFor(id)?.texts()}" }
            // Glance's frame clock waits on the main looper, whose clock moves only when told to.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // The real sleep gives Glance's background work time to run between looper advances.
            Thread.sleep(50)
        }
    }

    @Test fun anUpdateRedrawsEveryPlacedWidgetAndAResetRedrawsThemEmpty() {
        val s = plannerSnapshot()
        // A launcher's APPWIDGET_UPDATE makes each receiver known to Glance; Robolectric hands even
        // an explicit one to every receiver, so it names an id no widget holds.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        ShadowLooper.idleMainLooper()
        // Widgets are placed only after the broadcast, so the ids the tests follow were never in
        // it.
        val today = placed(TodayWidgetReceiver::class.java)
        val agenda = placed(AgendaWidgetReceiver::class.java)
        val calendar = placed(CalendarWidgetReceiver::class.java)
        val mic = placed(MicWidgetReceiver::class.java)
        val panel = placed(PanelWidgetReceiver::class.java)
        runBlocking { PresentWidgets.update(context, s) }
        // Today cuts the title to 16 characters, as the first render test shows.
        waitFor(today, s.nextTitle.take(16))
        waitFor(agenda, s.date)
        waitFor(calendar, s.upcoming.first().title)
        // Mic and panel show fixed texts, so these waits only confirm that they were redrawn.
        waitFor(mic, "بگو، گوش می‌دم")
        waitFor(panel, "هر پنل شخصی می‌تونه ویجت بشه")
        // Sign-out's reset empties the store, and the widgets' running sessions redraw empty.
        NotifyRuntime(context, null, null, null, null).reset()
        // These are the empty-state texts also checked in the render tests.
        waitFor(today, "امروز آزاده")
        waitFor(agenda, "همهٔ کارهای امروز انجام شد.")
    }

    /**
     * Starts the launcher activity, opens the shell menu, goes to the widget destination and taps
     * the clickable card with the given text. [then] runs before the activity scenario closes.
     */
    private fun pinFromTheWidgetDestination(card: String, then: () -> Unit) {
        backend()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText(Destination.Widget.label).performClick()
            compose.onNode(hasText(card) and hasClickAction()).performClick()
            compose.waitForIdle()
            then()
        }
    }

    /**
     * This text must match the on-screen hint exactly for the existence checks.
     */
    private val fallback = "از فهرست ویجت‌های گوشی (نگه‌داشتن روی صفحهٔ اصلی) Cupi را اضافه کن."

    @Test fun theWidgetDestinationPinsTheTappedWidget() {
        // With pinning on, the tap should bind exactly one widget for the tapped card's receiver.
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true)
        pinFromTheWidgetDestination("تقویم، برنامه و یادداشت") { compose.onNodeWithText(fallback).assertDoesNotExist() }
        val manager = AppWidgetManager.getInstance(context)
        assertEquals(1, manager.getAppWidgetIds(ComponentName(context, CalendarWidgetReceiver::class.java)).size)
        // The Today receiver is checked to confirm that only the tapped card was pinned.
        assertEquals(0, manager.getAppWidgetIds(ComponentName(context, TodayWidgetReceiver::class.java)).size)
    }

    @Test fun theWidgetDestinationExplainsWhenPinningIsUnsupported() {
        // With pinning off, the destination should show the fallback hint and no add button.
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(false)
        pinFromTheWidgetDestination("برنامهٔ امروز") {
            compose.onNodeWithText(fallback).assertExists()
            compose.onNodeWithText("افزودن").assertDoesNotExist()
        }
        // No Today widget may be bound when the pin request is unsupported.
        assertFalse(AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, TodayWidgetReceiver::class.java)).isNotEmpty())
    }
}
