package ir.brasalio.present

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import android.view.WindowManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ir.brasalio.present.core.designsystem.PresentTheme
import ir.brasalio.present.feature.browser.BrowserCard
import java.time.Duration
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.browser.BrowserLocation
import ir.brasalio.present.feature.browser.BrowserRelayExecutor
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** A page as the snapshot script reads it. */
internal fun page(title: String) = JSONObject().put("title", title).put("gates", org.json.JSONArray())
    .put("content", org.json.JSONArray().put(JSONObject().put("t", "متن صفحه"))).put("previewFocus", 0.25).toString()

/** The stand-in's chat, as the signed-in user of [access]: starts a run and reads what it ended with. */
internal class StubChatRun(private val access: String) {
    private val api = JsonApi(BuildConfig.API_URL)
    // A session of its own: the chat page follows the primary one, and would relay its calls too.
    private val session = runBlocking { api.post("api/v1/agent/sessions/", JSONObject().put("title", "relay"), access).getLong("id") }
    var run = 0L

    /** Starts a run of [text] and waits for its browser call's exchange. */
    fun start(text: String): UUID = runBlocking {
        run = api.post("api/v1/agent/sessions/$session/runs/", JSONObject().put("client_id", UUID.randomUUID().toString()).put("content", text), access).getLong("id")
        repeat(200) {
            val active = api.get("api/v1/agent/sessions/$session/runs/active/", emptyMap(), access).optJSONObject("run")
            active?.optString("recovery_pending_exchange")?.takeIf { it.length == 36 }?.let { return@runBlocking UUID.fromString(it) }
            Thread.sleep(50)
        }
        error("no browser call")
    }

    /** The last answer of the session, once the run ended. */
    fun answer(): String = runBlocking {
        repeat(200) {
            if (api.get("api/v1/agent/sessions/$session/runs/active/", emptyMap(), access).isNull("run")) {
                val list = api.get("api/v1/agent/sessions/$session/messages/", emptyMap(), access).getJSONArray("results")
                return@runBlocking (0 until list.length()).map { list.getJSONObject(it) }.last { it.getString("role") == "assistant" }.getString("content")
            }
            Thread.sleep(50)
        }
        error("run still going")
    }
}

/** Signs [phone] in on the phone and returns the access token. */
internal fun signIn(context: Context, phone: String): String = runBlocking {
    val repository = AuthRepository(JsonApi(BuildConfig.API_URL), KeystoreSessionStore(context, BuildConfig.API_URL))
    repository.requestCode(phone)
    repository.verifyCode(phone, otp(phone))
    repository.accessToken()!!
}

/** The shell's browser executor in [scenario], its first page loaded. */
internal fun ComposeTestRule.shellBrowser(scenario: ActivityScenario<MainActivity>): BrowserRelayExecutor {
    var found: BrowserRelayExecutor? = null
    waitUntil(5_000) { scenario.onActivity { found = it.browser }; found != null }
    return found!!.also { shadowOf(it.browser as WebView).performSuccessfulPageLoadClientCallbacks() }
}

/** Whether the chat of [scenario] has a session open and nothing runs: only then is a turn taken. */
internal fun chatReady(scenario: ActivityScenario<MainActivity>): Boolean {
    var idle = false
    scenario.onActivity { a -> idle = a.chat!!.composer.conversation!!.let { it.current != null && !it.busy } }
    return idle
}

/** Types [text] in the chat of [scenario], once a session is open and nothing runs. */
internal fun ComposeTestRule.say(scenario: ActivityScenario<MainActivity>, text: String) {
    waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        chatReady(scenario)
    }
    onNodeWithTag("chat-input").performTextInput(text)
    onNodeWithTag("chat-action").performClick()
}

/** The phone's geocoder, naming the place of any fix (Robolectric's names none). */
@Implements(Geocoder::class)
class GeocoderStandIn {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.ROOT).apply { subLocality = "ونک"; locality = "تهران"; adminArea = "تهران" })
}

@RunWith(AndroidJUnit4::class)
class BrowserRelayTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() {
        backend()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "134.0.6998.135" })
    }

    private fun launch() = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    private fun executor(scenario: ActivityScenario<MainActivity>) = compose.shellBrowser(scenario)

    private var answered: Any? = null

    /** Answers the page script that [marker] names with [reply], as the page would, when one waits; true when it did. */
    private fun replied(executor: BrowserRelayExecutor, marker: String, reply: String): Boolean {
        val web = shadowOf(executor.browser as WebView)
        if (web.lastEvaluatedJavascriptCallback === answered || web.lastEvaluatedJavascript?.contains(marker) != true) return false
        answered = web.lastEvaluatedJavascriptCallback
        web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(reply))
        return true
    }

    /** Answers the next page script that [marker] names with [reply]. */
    private fun reply(executor: BrowserRelayExecutor, marker: String, reply: String) = until { replied(executor, marker, reply) }

    private fun relay(executor: BrowserRelayExecutor, chat: StubChatRun, text: String): Job {
        val exchange = chat.start(text)
        return CoroutineScope(Dispatchers.Main).launch { BrowserCallForwarder(executor)(chat.run, exchange, "read") }
    }

    /** Waits for [done], running what the main thread was handed meanwhile. */
    private fun until(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun waitTag(tag: String) = until { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun say(scenario: ActivityScenario<MainActivity>, text: String) = compose.say(scenario, text)

    private fun seen(text: String) = until { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aChatTurnsBrowserCallIsClaimedReadAndAnswered() {
        signIn(context, "09120001101")
        launch().use { scenario ->
            val executor = executor(scenario)
            say(scenario, "browser read")
            reply(executor, "data-present-ref", page("دیجی‌کالا"))
            seen("صفحهٔ «دیجی‌کالا» را خواند")
            // Once the run has ended, the chat's own way to the browser goes.
            until { compose.onAllNodes(hasTestTag("chat-browser")).fetchSemanticsNodes().isEmpty() }
            // The destination shows the page the call opened, with the agent in control.
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText(Destination.Browser.label).performClick()
            seen("www.digikala.com")
            waitTag("browser-no-touch")
            assertEquals(0.25f, executor.previewFocus)
        }
    }

    @Test fun theUserTakesAndGivesBackThePageAndEndsATakeover() {
        val chat = StubChatRun(signIn(context, "09120001102"))
        launch().use { scenario ->
            val executor = executor(scenario)
            // A takeover brings the live page over the shell until it is handed back.
            val handoff = relay(executor, chat, "browser handoff")
            waitTag("browser-takeover")
            compose.onNodeWithText("کد امنیتی (کپچا) را خودتان حل کنید.", substring = true).assertExists()
            compose.onNodeWithText("تحویل به Cupi").performClick()
            reply(executor, "data-present-ref", page("بعد از کپچا"))
            until { handoff.isCompleted }
            assertTrue(chat.answer().contains("بعد از کپچا"))
            until { compose.onAllNodes(hasTestTag("browser-takeover")).fetchSemanticsNodes().isEmpty() }
            // Taking the page: the agent's next call waits until it is given back.
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText(Destination.Browser.label).performClick()
            compose.onNodeWithTag("browser-take-control").performClick()
            waitTag("browser-user-control")
            val read = relay(executor, chat, "browser read")
            until { executor.needsResume }
            compose.onNodeWithTag("browser-give-control").performClick()
            reply(executor, "data-present-ref", page("ادامه"))
            until { read.isCompleted }
            assertTrue(chat.answer().contains("«ادامه»"))
            waitTag("browser-no-touch")
            // A payment page keeps screenshots out.
            executor.browser.loadUrl("https://bpm.shaparak.ir/pay")
            until {
                var secure = false
                scenario.onActivity { secure = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
                secure
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aCardInTheChatHandsItsFieldsToThePageOrIsDeclinedAndAnAppOfferIsDeclined() {
        signIn(context, "09120001103")
        launch().use { scenario ->
            val executor = executor(scenario)
            // Sign-in: the typed phone goes into the page's field; an answer that would show it is not sent.
            say(scenario, "browser signin")
            waitTag("browser-card-phone")
            compose.onNodeWithTag("browser-card-step").assertTextContains("شماره موبایلت", substring = true)
            compose.onNodeWithTag("browser-card-phone").performTextInput("09121234567")
            compose.onNodeWithTag("browser-card-confirm").performScrollTo().performClick()
            val web = shadowOf(executor.browser as WebView)
            until { web.lastEvaluatedJavascript?.contains("09121234567") == true }
            reply(executor, "const fields", "ok")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            reply(executor, "data-present-ref", page("خوش آمدید 09121234567"))
            seen("خطا داد: not_allowed")
            // A commit card declined: the click is never made.
            say(scenario, "browser confirm")
            waitTag("browser-card-what")
            compose.onNodeWithText("زدن دکمهٔ «ثبت سفارش»").assertExists()
            compose.onNodeWithTag("browser-card-decline").performScrollTo().performClick()
            seen("خطا داد: declined")
            // A bank app the payment page reached for is offered, and declined.
            executor.appLink(executor.browser, "intent://pay#Intent;scheme=mellat;package=com.mellat.bank;end", true)
            waitTag("browser-app-offer")
            compose.onNodeWithTag("browser-app-decline").performScrollTo().performClick()
            until { executor.appOffer == null && compose.onAllNodes(hasTestTag("browser-app-offer")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun aSiteApiPriceShowsTheRideOfferCardInTheChat() {
        signIn(context, "09120001104")
        launch().use { scenario ->
            val executor = executor(scenario)
            say(scenario, "browser ride")
            // The call runs in Tapsi's own page with its sign-in, and parks its answer for the poll.
            reply(executor, "__cupiTapsiPreview", "started")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            val service = JSONObject().put("key", "NORMAL").put("isAvailable", true).put("subtitle", "کلاسیک")
                .put("defaultPriceStep", 0).put("prices", org.json.JSONArray().put(120000)).put("discounts", org.json.JSONArray().put(0))
            val data = JSONObject().put("categories", org.json.JSONArray().put(JSONObject().put("key", "ECO").put("title", "اقتصادی")
                .put("items", org.json.JSONArray().put(service))))
            reply(executor, "delete s[", JSONObject().put("status", 200).put("data", data).toString())
            seen("status, data")
            assertEquals("https://app.tapsi.cab/", executor.browser.url)
            waitTag("browser-ride-offer")
            compose.onNodeWithText("کلاسیک: ۱۲۰٬۰۰۰ تومان").assertExists()
            // A wait turn watches the ride, in place of the offer: each look at the page finds no
            // driver yet, until the watch's budget ends.
            say(scenario, "browser wait")
            until { executor.rideWatch && compose.onAllNodes(hasTestTag("browser-ride-offer")).fetchSemanticsNodes().isEmpty() }
            until {
                replied(executor, "data-present-ref", page("در جستجوی راننده"))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                !executor.rideWatch
            }
            seen("1 فیلد: assigned")
        }
    }

    @Config(shadows = [GeocoderStandIn::class])
    @Test fun aLocationTurnGetsThePhonesFixAndAreaOrTheSwitchsCode() {
        signIn(context, "09120001106")
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        BrowserLocation.setBrowserOn(context, true)
        launch().use { scenario ->
            executor(scenario)
            // The run's location starts with the call, and the phone's fix answers it.
            say(scenario, "browser location")
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 35.7; longitude = 51.4; accuracy = 12f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            until { shadowOf(lm).simulateLocation(fix); compose.onAllNodes(hasText("موقعیت گوشی: 35.7، 51.4 ونک، تهران.", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // With the browser's location switch off, the call gets its code.
            BrowserLocation.setBrowserOn(context, false)
            say(scenario, "browser location")
            seen("خطا داد: browser_switch_off")
        }
    }

    /** Answers a site-API script that [marker] names, then its poll with [parked]. */
    private fun parked(executor: BrowserRelayExecutor, marker: String, parked: JSONObject) {
        reply(executor, marker, "started")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        reply(executor, "delete s[", parked.toString())
    }

    private fun fare(toman: Int) = JSONObject().put("status", 200).put("data", JSONObject().put("finalCustomerFare", toman * 10).put("pricingId", "P1"))

    @Test fun aDeliveryQuoteIsRepricedOrderedCancelledAndDismissedInTheChat() {
        signIn(context, "09120001105")
        launch().use { scenario ->
            val executor = executor(scenario)
            say(scenario, "browser box")
            parked(executor, "accessTokenBox", fare(120000))
            seen("status, data")
            waitTag("browser-box-offer")
            seen("bike: ۱۲۰٬۰۰۰ تومان")
            // A voucher and another kind of the family each price the trip again.
            compose.onNodeWithTag("browser-box-voucher").performScrollTo().performTextInput("OFF50")
            compose.onNodeWithText("اعمال کد").performScrollTo().performClick()
            parked(executor, "OFF50", fare(100000))
            seen("bike: ۱۰۰٬۰۰۰ تومان")
            compose.onNodeWithText("bike-without-box").performScrollTo().performClick()
            parked(executor, "bike-without-box", fare(90000))
            seen("bike-without-box: ۹۰٬۰۰۰ تومان")
            // Ordered from the card, then cancelled with a reason from the site's list.
            say(scenario, "browser box order")
            waitTag("browser-offer-confirm")
            compose.onNodeWithTag("browser-offer-confirm").performScrollTo().performClick()
            parked(executor, "create_order", JSONObject().put("status", 200).put("data", JSONObject().put("orderId", "X1")))
            // The order is followed: its step and driver, whose photo loads.
            val driver = JSONObject().put("id", "X1").put("status", "ACCEPTED").put("name", "رضا").put("photo", "https://image.torob.com/driver.jpg")
            parked(executor, "atPickup", JSONObject().put("order", driver))
            seen("پیک پذیرفت · رضا")
            waitTag("browser-box-driver")
            waitTag("browser-box-reason")
            compose.onNodeWithTag("browser-box-reason").performScrollTo().performTextInput("دیر شد")
            compose.onNodeWithText("لغو سفارش").performScrollTo().performClick()
            parked(executor, "__cupiBoxReasons=list", JSONObject().put("reasons", org.json.JSONArray().put(JSONObject().put("id", 7))))
            // The cancel names the order and the typed reason.
            until { shadowOf(executor.browser as WebView).lastEvaluatedJavascript.let { it.contains("X1") && it.contains("دیر شد") } }
            parked(executor, "X1", JSONObject().put("status", 200))
            until { compose.onAllNodes(hasTestTag("browser-box-reason")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("بستن").performScrollTo().performClick()
            until { compose.onAllNodes(hasTestTag("browser-box-offer")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
