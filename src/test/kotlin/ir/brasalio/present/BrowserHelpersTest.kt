/*
 * Tests the in-app browser's helpers: the location bridge offered to pages, the card wallet sealed
 * behind a fingerprint, voice-filled sign-in fields, the WebView version check and the site API
 * probe activity. Most UI tests sign in, launch MainActivity and drive the shell's browser through
 * Robolectric's shadow WebView, answering each evaluated page script by hand with reply(). Pure
 * rules such as pickFix, geoDenyReason, luhn, cardFrom, heard and webViewState are checked
 * directly with worked inputs. Before each test a current WebView package is reported; one test
 * lowers it. FingerprintStandIn replaces BiometricPrompt.authenticate, so a test decides when the
 * prompt succeeds.
 */
package ir.brasalio.present

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import java.util.concurrent.Executor
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.designsystem.PresentTheme
import ir.brasalio.present.feature.browser.BrowserCard
import ir.brasalio.present.feature.browser.BrowserLocation
import ir.brasalio.present.feature.browser.BrowserRelayExecutor
import ir.brasalio.present.feature.browser.BrowserRequest
import ir.brasalio.present.feature.browser.CardWallet
import ir.brasalio.present.feature.browser.GEO_BRIDGE_J
import ir.brasalio.present.feature.browser.GeoAnswer
import ir.brasalio.present.feature.browser.GeoRate
import ir.brasalio.present.feature.browser.PageGeo
import ir.brasalio.present.feature.browser.PhoneFix
import ir.brasalio.present.feature.browser.SavedCard
import ir.brasalio.present.feature.browser.SiteApiProbeActivity
import ir.brasalio.present.feature.browser.WalletFacts
import ir.brasalio.present.feature.browser.WebViewLevel
import ir.brasalio.present.feature.browser.cardFrom
import ir.brasalio.present.feature.browser.geoDenyReason
import ir.brasalio.present.feature.browser.geoDone
import ir.brasalio.present.feature.browser.geoIsPermissionQuery
import ir.brasalio.present.feature.browser.geoPermissionReply
import ir.brasalio.present.feature.browser.geoReply
import ir.brasalio.present.feature.browser.geoRequestId
import ir.brasalio.present.feature.browser.heard
import ir.brasalio.present.feature.browser.luhn
import ir.brasalio.present.feature.browser.originOf
import ir.brasalio.present.feature.browser.pickFix
import ir.brasalio.present.feature.browser.spokenDigits
import ir.brasalio.present.feature.browser.webViewState
import java.io.File
import java.time.Duration
import javax.crypto.SecretKey
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.callConstructor
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubs.device.AndroidKeyStoreStandIn

@RunWith(AndroidJUnit4::class)
class BrowserHelpersTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() {
        backend()
        // Every test starts with a WebView whose major version is 134, so the version check passes
        // unless a test sets an older one.
        webView("134.0.6998.135")
    }

    private fun webView(version: String) =
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = version })

    private fun launch() = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    /**
     * Idles the main looper before each check so that posted work, such as WebView callbacks and
     * location updates, runs; otherwise it would stay queued on Robolectric's paused looper.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun waitTag(tag: String) = until { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Holds the last callback answered, so reply() waits for a newer script instead of answering
     * the same one twice.
     */
    private var answered: Any? = null

    /** Answers the next page script that [marker] names with [reply], as the page would. */
    private fun reply(web: WebView, marker: String, reply: String) {
        val shadow = shadowOf(web)
        // The identity check !== skips the callback already answered; the marker check makes sure
        // the waiting script is the expected one.
        until { shadow.lastEvaluatedJavascriptCallback.let { it != null && it !== answered } && shadow.lastEvaluatedJavascript?.contains(marker) == true }
        answered = shadow.lastEvaluatedJavascriptCallback
        // The reply goes back as a quoted JSON string, the way evaluateJavascript reports a string
        // result.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(reply))
    }

    /** A card request of [kinds] (ref = kind), raised as a call of the run would. */
    private fun request(kind: BrowserRequest.Kind, vararg kinds: String, seq: Int = 0) =
        BrowserRequest(kind, "bpm.shaparak.ir", seq = seq, fields = kinds.map { it to it })

    private fun cardExecutor(listener: ir.brasalio.present.feature.browser.CardListener? = null): BrowserRelayExecutor {
        // A bare ComponentActivity hosts the card on its own, outside MainActivity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val executor = BrowserRelayExecutor(activity) { _, _ -> JSONObject() }
        // Fires the page-loaded callbacks so the executor's WebView counts as loaded before the
        // card is shown.
        shadowOf(executor.browser as WebView).performSuccessfulPageLoadClientCallbacks()
        // Shows the card for the executor's current request, or the idle card when it has none.
        activity.setContent { PresentTheme { executor.request?.let { BrowserCard(it, executor, listener = listener) } ?: BrowserCard(executor, listener = listener) } }
        return executor
    }

    @Test fun aRelayPageReadsThePhonesFixWhileTheSwitchIsOnAndIsDeniedOnceItIsOff() {
        val chat = StubChatRun(signIn(context, "09120001201"))
        // The location permission is granted and the provider turned on, so only the browser
        // switch decides whether pages get a fix.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        launch().use { scenario ->
            val executor = compose.shellBrowser(scenario)
            val web = executor.browser as WebView
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText(Destination.Permissions.label).performClick()
            val switch = compose.onNodeWithTag("permission-switch-browser-location").performScrollTo()
            // The first click turns the browser's location switch on; assertIsOn checks its new
            // state.
            switch.performClick().assertIsOn()
            // A run's browser call opens the run's location.
            val exchange = chat.start("browser read")
            // The forwarder runs on Main as it would in the app; the job completes once the page
            // read below is answered.
            val job = CoroutineScope(Dispatchers.Main).launch { BrowserCallForwarder(executor)(chat.run, exchange, "read") }
            reply(web, "data-present-ref", page("دیجی‌کالا"))
            until { job.isCompleted }
            // The page's bridge: asked before any fix, it is answered with the phone's next one.
            shadowOf(web).webViewClient.onPageStarted(web, "https://www.digikala.com/", null)
            val token = Regex("var t='([0-9a-f]+)'").find(shadowOf(web).lastEvaluatedJavascript)!!.groupValues[1]
            val bridge = shadowOf(web).getJavascriptInterface(GEO_BRIDGE_J) as PageGeo.Fallback
            bridge.postMessage(token, """{"id":1}""")
            shadowOf(Looper.getMainLooper()).idle()
            // No fix exists yet, so no answer carrying id 1 has been written to the page.
            assertFalse(pageReply(web, token).has("id"))
            // The fix is stamped with the current wall and elapsed times, so it is fresh and
            // passes the age limit shown in locationRules.
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 35.7; longitude = 51.4; accuracy = 12f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            var got = JSONObject()
            // The pending ask with id 1 is answered once the fix arrives.
            until { got = pageReply(web, token); got.optInt("id") == 1 }
            assertEquals(35.7, got.getDouble("lat"), 0.0)
            // Another page's token is not listened to; once the switch is off, asks are denied.
            switch.performClick().assertIsOff()
            bridge.postMessage("0".repeat(32), """{"id":2}""")
            shadowOf(Looper.getMainLooper()).idle()
            // Thirty-two zeros is not this page's token, so no script naming it is evaluated.
            assertFalse(shadowOf(web).lastEvaluatedJavascript!!.contains("0".repeat(32)))
            bridge.postMessage(token, """{"id":3}""")
            until { pageReply(web, token).optInt("id") == 3 }
            // With the switch off, the same page's ask gets a reply with deny set.
            assertTrue(pageReply(web, token).getBoolean("deny"))
            // accessRequested is set once a page asked while the switch was off; the chat's offer
            // to turn it on below depends on it.
            until { BrowserLocation.accessRequested }
            // The chat offers the way to turn it on.
            compose.onNodeWithText("بازگشت").performClick()
            waitTag("chat-browser-location-permission")
        }
    }

    /** The bridge's last answer to the page of [token], or {} when the page's last script was another. */
    private fun pageReply(web: WebView, token: String): JSONObject {
        // Expects a script of the form __cupiGeoIn('token', "..."); the text after the token, up
        // to the closing );, is a JSON string literal whose value is the reply object.
        val js = shadowOf(web).lastEvaluatedJavascript ?: return JSONObject()
        if (!js.contains("__cupiGeoIn('$token',")) return JSONObject()
        return JSONObject(JSONTokener(js.substringAfter("'$token',").removeSuffix(");")).nextValue() as String)
    }

    @Test fun locationRules() {
        // Times are counted back from now = 100_000 ms, so ageS 60 gives time 40_000.
        fun fix(accuracy: Float, ageS: Long, lat: Double = 35.7) = PhoneFix(lat, 51.4, accuracy, 100_000 - ageS * 1000, 0, "gps")
        // Accuracy and age weigh together: 50 m 5 s old beats 20 m 60 s old.
        assertEquals(fix(50f, 5), pickFix(listOf(fix(20f, 60), fix(50f, 5)), 100_000))
        // Too old, no accuracy, or the 0,0 artefact: nothing.
        assertNull(pickFix(listOf(fix(10f, 601), fix(Float.NaN, 1), PhoneFix(0.0, 0.0, 5f, 100_000, 0, "gps")), 100_000))
        // The first missing part names the denial; only https pages are allowed.
        assertEquals("no_run", geoDenyReason(false, false, false, "https://a.ir"))
        assertEquals("app_permission_off", geoDenyReason(false, true, true, "https://a.ir"))
        assertEquals("browser_switch_off", geoDenyReason(true, false, true, "https://a.ir"))
        assertEquals("not_https", geoDenyReason(true, true, true, "http://a.ir"))
        assertEquals("allowed", geoDenyReason(true, true, true, "https://a.ir"))
        // The scheme and host are lowercased, a non-default port is kept, and the path and query
        // are dropped; about: and scheme-less URLs give null.
        assertEquals("https://www.a.ir:8443", originOf("HTTPS://WWW.A.ir:8443/x?y"))
        assertNull(originOf("about:blank"))
        assertNull(originOf("//a.ir/x"))
        // The bridge's replies echo the id.
        val position = JSONObject(geoReply(4, GeoAnswer.Position(fix(12f, 1))))
        assertEquals(listOf(4, true, 35.7, 12.0), listOf(position.getInt("id"), position.getBoolean("ok"), position.getDouble("lat"), position.getDouble("acc")))
        assertTrue(JSONObject(geoReply(5, GeoAnswer.Denied)).getBoolean("deny"))
        assertTrue(JSONObject(geoReply(6, GeoAnswer.Wait)).getBoolean("fallback"))
        assertEquals("granted", JSONObject(geoPermissionReply(7, true, true)).getString("perm"))
        assertEquals("prompt", JSONObject(geoPermissionReply(7, true, false)).getString("perm"))
        assertTrue(geoIsPermissionQuery("""{"id":1,"q":1}"""))
        assertFalse(geoIsPermissionQuery("{"))
        assertEquals("err1", geoDone("""{"id":1,"done":"err1"}"""))
        assertNull(geoDone("""{"id":1,"done":"errundefined"}"""))
        // Id 0 and text that is not JSON both give null.
        assertEquals(listOf(1L, null, null), listOf("""{"id":1}""", """{"id":0}""", "x").map { geoRequestId(it) })
        // At most five asks a second; a new second starts over.
        val rate = GeoRate()
        // Calls at 0 to 4 ms use up the five slots, 5 ms is refused in the same second, and 1000
        // ms starts a new second.
        assertEquals(listOf(true, true, true, true, true, false, true), listOf(0L, 1, 2, 3, 4, 5, 1000).map { rate.take(it) })
    }

    /** A tap on a node the small test window may leave out of view. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** The phone has a strong fingerprint enrolled (Robolectric's biometric manager). */
    private fun strongBiometric() = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).run {
        setCanAuthenticate(true)
        setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

    /** The fingerprint touched, the page's fill script (naming [marker]) runs, and the page that follows ends the turn. */
    private fun paid(web: WebView, marker: String) {
        // Waits for the app to open the prompt, then succeeds once and clears touch so the next
        // payment waits for a new prompt.
        until { FingerprintStandIn.touch != null }
        FingerprintStandIn.touch!!.invoke().also { FingerprintStandIn.touch = null }
        reply(web, marker, "ok")
        // Lets four seconds of main-looper time pass before the following page's read is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        reply(web, "data-present-ref", page("پرداخت"))
        until { compose.onAllNodes(hasText("صفحهٔ «پرداخت» را خواند", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Swaps BiometricPrompt's shadow for FingerprintStandIn in this test only.
     */
    @Config(shadows = [FingerprintStandIn::class])
    @Test fun aPayTurnsCardIsSavedBehindTheFingerprintFilledFromTheWalletAndForgotten() {
        strongBiometric()
        signIn(context, "09120001204")
        launch().use { scenario ->
            val executor = compose.shellBrowser(scenario)
            val web = executor.browser as WebView
            // A pay turn raises the card in the chat; the typed card is saved as it is paid with.
            compose.say(scenario, "browser pay")
            waitTag("browser-card-card")
            // The card number is typed in Persian digits with spaces; the four values pair with
            // the four field kinds in order.
            listOf("۶۱۰۴ ۳۳۱۲ ۳۴۵۶ ۷۸۱۷", "3", "1405", "123").zip(listOf("card", "month", "year", "cvv2")).forEach { (value, kind) ->
                compose.onNodeWithTag("browser-card-$kind").performTextInput(value)
            }
            compose.onNodeWithTag("browser-card-save").tap()
            compose.onNodeWithTag("browser-card-confirm").tap()
            paid(web, "const fields")
            // Only the bank name and the last four digits are exposed as the saved card's facts.
            assertEquals(WalletFacts("ملت", "7817"), executor.savedCard)
            // The next payment offers the saved card, opened by the fingerprint into the page's fields.
            compose.say(scenario, "browser pay")
            waitTag("browser-card-saved")
            compose.onNodeWithTag("browser-card-saved").assertTextContains("ملت ••••7817", substring = true)
            compose.onNodeWithTag("browser-card-confirm").tap()
            // This time the fill script's marker is the full card number, so the script carried
            // the number opened from the wallet.
            paid(web, "6104331234567817")
            // Forgotten on request: the typed fields come back.
            compose.say(scenario, "browser pay")
            waitTag("browser-card-saved")
            compose.onNodeWithText("حذف این کارت از گوشی").tap()
            waitTag("browser-card-card")
            // Both the executor and the wallet have dropped the card.
            assertNull(executor.savedCard)
            assertNull(executor.wallet!!.facts())
        }
    }

    @Test fun walletRules() {
        // Changing the last digit to 8 breaks the checksum, and a 15-digit number is refused.
        assertTrue(luhn("6104331234567817"))
        assertFalse(luhn("6104331234567818"))
        assertFalse(luhn("610433123456781"))
        val fields = listOf("c" to "card", "m" to "month", "y" to "year", "v" to "cvv2")
        // Persian digits and dashes become plain digits, month 3 is padded to 03, and year 1405 is
        // cut to its last two digits, 05.
        val card = cardFrom(mapOf("c" to "۶۱۰۴-۳۳۱۲-۳۴۵۶-۷۸۱۷", "m" to "3", "y" to "1405", "v" to "123"), fields)!!
        assertEquals(listOf("6104331234567817", "03", "05", "123"), listOf(card.number, card.month, card.year, card.cvv2))
        // Month 13 is refused, and so is a cvv2 of two digits.
        assertNull(cardFrom(mapOf("c" to "6104331234567817", "m" to "13", "y" to "05", "v" to "123"), fields))
        assertNull(cardFrom(mapOf("c" to "6104331234567817", "m" to "1", "y" to "05", "v" to "12"), fields))
        // The sealed blob: the IV's length, the IV, then the ciphertext with its 16-byte tag.
        strongBiometric()
        val wallet = CardWallet.create(context)!!
        val sealer = wallet.encrypter()!!
        wallet.save(sealer, SavedCard("6104331234567817", "03", "05", "123"))
        val blob = File(context.noBackupFilesDir, "card-wallet.bin").readBytes()
        val plain = """{"n":"6104331234567817","m":"03","y":"05","c":"123"}""".length
        assertEquals(12, blob[0].toInt())
        assertEquals(sealer.iv.toList(), blob.copyOfRange(1, 13).toList())
        // The plain JSON is 52 characters, so the blob is 1 + 12 + 52 + 16 = 81 bytes; the
        // ciphertext adds no padding.
        assertEquals(1 + 12 + plain + 16, blob.size)
        assertEquals("123", wallet.open(wallet.decrypter()!!)!!.cvv2)
        // A new fingerprint invalidates the key: the wallet forgets the card and the key.
        AndroidKeyStoreStandIn.keys["noko-card-wallet"] = object : SecretKey {
            override fun getAlgorithm() = "AES"
            override fun getFormat() = "RAW"
            override fun getEncoded(): ByteArray = throw KeyPermanentlyInvalidatedException()
        }
        assertNull(wallet.decrypter())
        assertNull(wallet.facts())
        assertFalse(File(context.noBackupFilesDir, "card-wallet.bin").exists())
        assertFalse("noko-card-wallet" in AndroidKeyStoreStandIn.keys)
        // The next card is sealed under a fresh key.
        assertTrue(wallet.encrypter() != null)
    }

    @Test fun signInFieldsAreFilledByVoiceHeardByTheBackendOrOnThePhone() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A second of speech, then quiet until the recording ends by itself.
        var fed = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The first 16,000 samples are a sine wave of amplitude 8000, and every later
                // sample is zero.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (fed++ < 16_000) (8000 * sin(fed * 0.3)).toInt().toShort() else 0
                return sizeInShorts
            }
        })
        signIn(context, "09120001203")
        try {
            launch().use { scenario ->
                var listener: ir.brasalio.present.feature.browser.CardListener? = null
                // MainActivity's card listener is handed to the separate card, so what the card
                // hears goes to the same listener the app uses.
                compose.waitUntil(5_000) { scenario.onActivity { listener = it.cardListener }; listener != null }
                val executor = cardExecutor(listener)
                ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
                // Setting the request recomposes the card with a username field and an otp field.
                executor.request = request(BrowserRequest.Kind.SIGNIN, "username", "otp")
                waitTag("browser-card-mic-username")
                compose.onNodeWithTag("browser-card-mic-username").performClick()
                waitTag("browser-card-heard-ok-username")
                // The username is heard from the recorded audio; the test checks only that the
                // heard text contains the expected phrase before confirming it.
                compose.onNodeWithTag("browser-card-heard-username").assertTextContains("پیام صوتی", substring = true)
                compose.onNodeWithTag("browser-card-heard-ok-username").performClick()
                compose.onNodeWithTag("browser-card-username").assertTextContains("پیام صوتی", substring = true)
                // A code is heard on the phone itself, in the language its recogniser has installed.
                until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
                // Reports fa-IR as installed, so the otp field uses the recogniser on the phone.
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerSupportResult(
                    RecognitionSupport.Builder().setInstalledOnDeviceLanguages(listOf("fa-IR")).build(),
                )
                waitTag("browser-card-mic-otp")
                compose.onNodeWithTag("browser-card-mic-otp").performClick()
                // The recogniser's result is five digit words, which the card turns into 12345.
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
                    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("یک دو سه چهار پنج"))
                })
                waitTag("browser-card-heard-ok-otp")
                compose.onNodeWithTag("browser-card-heard-otp").assertTextContains("12345")
                compose.onNodeWithTag("browser-card-heard-ok-otp").performClick()
                compose.onNodeWithTag("browser-card-otp").assertTextContains("12345")
                // The executor is closed before the scenario ends.
                executor.close()
            }
        } finally {
            // Clears the audio source in finally, so later tests do not read the sine wave.
            ShadowAudioRecord.clearSource()
        }
    }

    @Test fun voiceRules() {
        // A code: digit words and Persian digits, four to eight of them.
        assertEquals(Pair("12345", null), heard("otp", "یک دو سه چهار ۵").let { it.value to it.problem })
        // Two digits is below the minimum of four, and the message names the count.
        assertTrue(heard("otp", "12").problem!!.contains("۲ رقم"))
        // A mobile number: country prefixes become 0; it starts with 09 and has 11 digits.
        assertEquals(Pair("09121234567", null), heard("phone", "+98 912 123 4567").let { it.value to it.problem })
        assertEquals("شماره\u0654 موبایل باید با ۰۹ شروع شود.", heard("phone", "912 123 4567").problem)
        assertTrue(heard("phone", "0912 123").problem!!.contains("۷ رقم"))
        // Spoken at and dot become @ and ., and the result is lowercased.
        assertEquals("ali@example.com", heard("email", "Ali at Example dot com").value)
        assertTrue(heard("email", "ali").problem != null)
        // Whitespace is trimmed and inner runs are collapsed to one space.
        assertEquals("a b", heard("username", "  a   b ").value)
        // Addresses are cut to 120 characters and names to 64.
        assertEquals(120, heard("address", "x".repeat(200)).value.length)
        assertEquals(64, heard("name", "x".repeat(200)).value.length)
        // Persian digits become plain digits and separators are dropped; 98 turns into 0 for the
        // 12-digit number and for 0098, while 98123 is kept as it is.
        assertEquals(listOf("0912345", "09121234567", "98123", "0912"), listOf("۰۹۱۲-۳۴۵", "989121234567", "98123", "0098 912").map { spokenDigits(it) })
    }

    @Test fun anOldWebViewRefusesARunsCallAndOffersItsStoreOrSettings() {
        // Major version 70 lies between 60 and 80, which webViewLevels shows is OLD.
        webView("70.0.3538.110")
        signIn(context, "09120002209")
        launch().use { scenario ->
            // The run's browser call is refused, and the chat offers the Browser destination, which says why.
            compose.say(scenario, "browser read")
            waitTag("chat-webview")
            compose.onNodeWithTag("chat-webview").performClick()
            waitTag("destination-Browser")
            waitTag("browser-webview-old")
            compose.onNodeWithTag("browser-webview-old").assertTextContains("نسخه\u0654 70", substring = true)
            compose.onAllNodes(hasTestTag("browser-webview-store")).onFirst().performClick()
            // The store button opens the bazaar details link for the WebView package.
            assertEquals("bazaar://details?id=com.google.android.webview", shadowOf(context as Application).nextStartedActivity.dataString)
            compose.onNodeWithTag("browser-webview-settings").performClick()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context as Application).nextStartedActivity.action)
        }
    }

    @Test fun webViewLevels() {
        // A missing or unparsable version, or one below 60, is UNUSABLE; 60 up to 79 is OLD; 80 or
        // above is OK.
        assertEquals(
            listOf(WebViewLevel.UNUSABLE, WebViewLevel.UNUSABLE, WebViewLevel.UNUSABLE, WebViewLevel.OLD, WebViewLevel.OLD, WebViewLevel.OK),
            listOf(null, "beta", "59.0.1", "60.0", "79.9", "80.0.1").map { webViewState(it).level },
        )
        // The major version is the part before the first dot, or null when it is not a number.
        assertEquals(listOf(79, null), listOf("79.9", "x").map { webViewState(it).majorVersion })
        // A blank package name falls back to the Google WebView package.
        assertEquals("com.google.android.webview", webViewState("90", " ").packageName)
        // An OK version has an empty message.
        assertEquals("", webViewState("134.0", "com.android.webview").message)
    }

    @Test fun theProbeOpensTheSignInPageAndRunsThePriceAndRideCalls() {
        val probe = Robolectric.buildActivity(SiteApiProbeActivity::class.java).setup().get()
        // The probe's column holds a button at 0, the result text at 1 and the WebView at 2.
        val column = probe.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val web = column.getChildAt(2) as WebView
        assertEquals("https://app.snapp.taxi/ride", shadowOf(web).lastLoadedUrl)
        column.getChildAt(0).performClick()
        val services = """{"services":[{"enabled":true,"price":{"final":1250000},"info":{"name":"Eco"}},{"enabled":false,"info":{"name":"Box"}}]}"""
        // 300 ms of looper time lets the click's script be evaluated before it is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Answers the price call; only the enabled service carries a price.
        reply(web, "delete s[", """{"status":200,"data":{"data":$services}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        reply(web, "delete s[", """{"status":200,"data":{"data":{"ride":null}}}""")
        // A final price of 1250000 is shown as 125000 toman, the disabled service as off, and a
        // null ride as none.
        assertEquals("price: Eco 125000 toman; Box off\nride: http 200, ride=none", (column.getChildAt(1) as TextView).text.toString())
    }
}

/** The fingerprint sensor: Robolectric's own prompt hands back no cipher; this one, touched, hands back the one it was shown. */
@Implements(BiometricPrompt::class)
class FingerprintStandIn {
    @Implementation
    fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        touch = {
            val result = callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
            executor.execute { callback.onAuthenticationSucceeded(result) }
        }
    }

    companion object {
        /**
         * A static field, so it is shared across tests; paid() clears it after each use.
         */
        var touch: (() -> Unit)? = null
    }
}
