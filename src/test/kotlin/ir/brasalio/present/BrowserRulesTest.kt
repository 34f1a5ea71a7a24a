/*
 * Pins the browser feature's pure decision rules with small hand-built inputs. The rules covered
 * are how much time a claim leaves for an operation, when an answer leaks a secret, how the relay
 * accepts claims and turns leaking answers into errors, and how an unusable WebView refuses a
 * call. Further rules are which page text counts as a ride assignment, how a page look is checked
 * and capped, and how a box status maps to a step. Times are fixed offsets from a constant
 * instant, so no test reads the clock. The relay test logs every post it makes so it can read the
 * last one back.
 */
package ir.brasalio.present

import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.network.PhoneBrowserUnavailable
import ir.brasalio.present.feature.browser.BoxLive
import ir.brasalio.present.feature.browser.PhoneBrowserRelay
import ir.brasalio.present.feature.browser.leaks
import ir.brasalio.present.feature.browser.operationBudgetMillis
import ir.brasalio.present.feature.browser.parseLook
import ir.brasalio.present.feature.browser.rideAssignmentDetails
import ir.brasalio.present.feature.browser.webViewState
import java.io.IOException
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BrowserRulesTest {
    /**
     * Fixed reference instant in epoch milliseconds; every budget below is computed against it
     * rather than the clock.
     */
    private val now = 1_800_000_000_000L
    /**
     * Formats now plus ms as an ISO offset date-time at UTC+03:00, so the expiries parsed below
     * are non-UTC strings.
     */
    private fun at(ms: Long) = OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(now + ms), ZoneOffset.ofHours(3)).toString()

    /**
     * Ten seconds ahead gives 8 000 ms, two seconds held back. Twenty seconds ahead expects 17
     * 000, not 18 000, so the default cap already applies there. One second ahead floors at zero,
     * an explicit cap of 5 000 wins over the 58 000 left, and an unparsable expiry gives zero.
     */
    @Test fun operationBudgetKeepsTwoSecondsAndIsCapped() {
        assertEquals(17_000L, operationBudgetMillis(at(20_000), now))
        assertEquals(8_000L, operationBudgetMillis(at(10_000), now))
        assertEquals(0L, operationBudgetMillis(at(1_000), now))
        assertEquals(5_000L, operationBudgetMillis(at(60_000), now, cap = 5_000))
        assertEquals(0L, operationBudgetMillis("soon", now))
    }

    @Test fun leaksFindsSecretsInTheirVariantsButNotInsideOtherNumbers() {
        // Wraps text in a content array of t entries, the shape the leak check reads.
        fun answer(text: String) = JSONObject().put("content", JSONArray().put(JSONObject().put("t", text)))
        assertTrue(leaks(answer("pin 1234."), listOf("1234")))
        // A secret is matched only as a whole digit run: 1234 inside 512345 is not a leak.
        assertFalse(leaks(answer("order 512345"), listOf("1234")))
        // Persian digits are read as their Latin equivalents, so the secret is still found.
        assertTrue(leaks(answer("رمز ۱۲۳۴ است"), listOf("1234")))
        // Spaces and a dash between digit groups are ignored, so the grouped card number still
        // matches the unbroken secret.
        assertTrue(leaks(answer("6037 9912-3456 7890"), listOf("6037991234567890")))
        assertTrue(leaks(answer("he said pa\"ss"), listOf("pa\"ss")))
        // Text outside the content entries is not searched, even when it holds the secret.
        assertFalse(leaks(JSONObject().put("picture", "abc 1234 def"), listOf("1234")))
    }

    @Test fun theRelayClaimsOnlyKnownOperationsAndAnswersLeaksAsErrors() = runBlocking {
        val posted = mutableListOf<Pair<String, JSONObject>>()
        var claim = JSONObject()
        // The secrets supplier returns one number; the post lambda logs each path and body and
        // returns whatever the claim variable holds at that moment.
        val relay = PhoneBrowserRelay({ listOf("09121234567") }) { path, body -> posted += path to body; claim }
        val exchange = UUID.randomUUID()
        // Sets the body the next claim post returns, with an expiry one minute after now.
        fun claim(operation: String, token: String = "t1", arguments: JSONObject = JSONObject()) {
            claim = JSONObject().put("operation", operation).put("claim_token", token).put("arguments", arguments).put("expires_at", at(60_000))
        }
        // An unknown operation and a blank claim token must each make claim throw an IOException.
        for ((operation, token) in listOf("format_disk" to "t1", "read" to " ")) {
            claim(operation, token)
            try {
                relay.claim(7, exchange)
                fail(operation)
            } catch (_: IOException) {
            }
        }
        claim("pay")
        val pay = relay.claim(7, exchange)
        assertEquals("api/v1/agent/runs/7/browser/$exchange/claim/", posted.last().first)
        // A pay answer holding the secret is posted to the observation path with error uncertain,
        // and the claim token is echoed back.
        relay.answer(pay, JSONObject().put("title", "09121234567"))
        assertEquals("api/v1/agent/runs/7/browser/$exchange/observation/", posted.last().first)
        assertEquals("uncertain", posted.last().second.getJSONObject("observation").getString("error"))
        assertEquals("t1", posted.last().second.getString("claim_token"))
        claim("click", arguments = JSONObject().put("confirm", true))
        // A confirmed click that leaks the secret in Persian digits is answered as uncertain too.
        relay.answer(relay.claim(7, exchange), JSONObject().put("t", "۰۹۱۲۱۲۳۴۵۶۷"))
        assertEquals("uncertain", posted.last().second.getJSONObject("observation").getString("error"))
        claim("read")
        val read = relay.claim(7, exchange)
        // A longer number that merely starts with the secret passes through unchanged.
        relay.answer(read, JSONObject().put("t", "0912123456789"))
        assertEquals("0912123456789", posted.last().second.getJSONObject("observation").getString("t"))
        // The same read claim answered with the secret in plain text is posted as not_allowed
        // instead.
        relay.answer(read, JSONObject().put("t", "call 09121234567"))
        assertEquals("not_allowed", posted.last().second.getJSONObject("observation").getString("error"))
    }

    @Test fun anUnusableWebViewRefusesTheCall() = runBlocking {
        val page = mutableStateOf(false)
        // Built from webViewState(null), the refusal must throw PhoneBrowserUnavailable naming
        // Android System WebView and set the page flag to true.
        val refuse = RefuseBrowserCall(webViewState(null), page)
        try {
            refuse(7, UUID.randomUUID(), "read")
            fail()
        } catch (e: PhoneBrowserUnavailable) {
            assertTrue(e.message!!.contains("Android System WebView"))
        }
        assertTrue(page.value)
    }

    @Test fun rideAssignmentNeedsADriverOnSnappAndKeepsNeighbours() {
        // Builds a page with a host and one t entry per text line.
        fun ride(host: String, vararg texts: String) = JSONObject().put("host", host)
            .put("content", JSONArray(texts.map { JSONObject().put("t", it) }))
        // Only one of the two hosts is accepted; driver text on the other host gives null.
        assertNull(rideAssignmentDetails(ride("app.tapsi.cab", "راننده علی", "پلاک ۱۲")))
        // A search line with a time gives null, and so does a bare driver word beside a greeting
        // on the next line.
        assertNull(rideAssignmentDetails(ride("app.snapp.taxi", "در جستجوی راننده", "۵ دقیقه")))
        assertNull(rideAssignmentDetails(ride("app.snapp.taxi", "راننده", "سلام")))
        // The expected list drops the leading x and the trailing search line, keeping the
        // neighbours around the driver line in their order.
        assertEquals(
            listOf("سفر شما", "راننده: علی", "پژو سفید", "پلاک ۱۲ ب ۳۴۵", "تماس", "لغو"),
            rideAssignmentDetails(ride("app.snapp.taxi", "x", "سفر شما", "راننده: علی", "پژو سفید", "پلاک ۱۲ ب ۳۴۵", "تماس", "لغو", "در جستجوی راننده")),
        )
        // Twenty matching driver lines are cut to ten entries.
        val many = (1..20).map { "راننده $it دقیقه" }.toTypedArray()
        assertEquals(10, rideAssignmentDetails(ride("app.snapp.taxi", *many))!!.size)
    }

    @Test fun parseLookChecksSizesAndCapsItsLists() {
        fun look(w: Int, h: Int, labels: JSONArray = JSONArray(), texts: JSONArray = JSONArray()) =
            JSONObject().put("w", w).put("h", h).put("labels", labels).put("black", JSONArray()).put("texts", texts).toString()
        // A width of 49 is rejected while 50 passes further down; a height of 10 001 is rejected
        // too.
        assertNull(parseLook(look(49, 800)))
        assertNull(parseLook(look(400, 10_001)))
        // Input over 200 000 characters, or text that is not valid JSON, gives null.
        assertNull(parseLook("x".repeat(200_001)))
        assertNull(parseLook("{"))
        // Of five label entries only e1 survives: the longer id, the zero-width box, the box with
        // negative corners and height 20 001, and the bare string are all dropped.
        val labels = JSONArray().put(JSONArray("[\"e1\",0,0,10,10]")).put(JSONArray("[\"e1234\",0,0,10,10]"))
            .put(JSONArray("[\"e2\",0,0,0,10]")).put(JSONArray("[\"e3\",-5,-5,10,20001]")).put("e4")
        val plan = parseLook(look(50, 50, labels))!!
        assertEquals(listOf("e1"), plan.labels.map { it.first })
        val rows = JSONArray((1..700).map { JSONArray().put(1).put(2).put(3).put(4).put("t".repeat(200)) })
        // 100 labels are cut to 80, 700 text rows to 600, and each 200-character text to 120.
        val capped = parseLook(look(5_000, 10_000, JSONArray((1..100).map { JSONArray("[\"e$it\",1,1,1,1]") }), rows))!!
        assertEquals(80, capped.labels.size)
        assertEquals(600, capped.texts.size)
        assertEquals(120, capped.texts[0].second.length)
    }

    @Test fun boxLiveStepsFollowTheOrderAndItsFlags() {
        fun step(status: String, atPickup: Boolean = false, cancelled: Boolean = false) =
            BoxLive("1", status, atPickup = atPickup, cancelledHere = cancelled).step
        // The cancelledHere flag overrides DELIVERED and gives -1, like FAILED; atPickup lifts
        // ACCEPTED from 1 to the ARRIVED_AT_PICKUP step of 2.
        assertEquals(-1, step("DELIVERED", cancelled = true))
        assertEquals(-1, step("FAILED"))
        assertEquals(0, step("PENDING"))
        assertEquals(1, step("ACCEPTED"))
        assertEquals(2, step("ACCEPTED", atPickup = true))
        assertEquals(2, step("ARRIVED_AT_PICKUP"))
        assertEquals(3, step("PICKED_UP"))
        assertEquals(4, step("COMPLETED"))
    }
}
