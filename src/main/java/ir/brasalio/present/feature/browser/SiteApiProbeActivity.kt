/*
 * Shows a sign-in page in a WebView and, on a button press, runs two read-only SiteApi calls
 * inside that page: a price quote, then the current ride. Each call injects a start script under a
 * random id, then polls the page every 300 ms until an answer string appears, which SiteApi.answer
 * turns into a JSONObject. Both results are summarised on screen and in logcat. The button is
 * meant to be pressed only after the user has signed in within the page.
 */
package ir.brasalio.present.feature.browser

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.UUID
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Runs a read-only [SiteApi] test against the real page.
 *
 * Opens SnappTaxi in a WebView (sign in there), then press the button.
 * The result is shown on screen and tagged [TAG] for logcat:
 *
 *   adb logcat -s cupiSiteApiProbe
 */
class SiteApiProbeActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var out: TextView
    /**
     * This handler is bound to the main looper, so every poll and its evaluateJavascript call runs
     * on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // JavaScript and DOM storage are enabled because the SiteApi scripts run inside this page,
        // and the plain WebViewClient keeps navigation within this view.
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            loadUrl("https://app.snapp.taxi/ride")
        }
        out = TextView(this).apply {
            setTextColor(Color.BLACK)
            textSize = 13f
            setPadding(16, 8, 16, 8)
            text = "Sign in, then press the button."
        }
        val sign = Button(this).apply {
            text = "Run read-only SiteApi test"
            setOnClickListener { runTest() }
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
            addView(sign)
            addView(out)
            // A MATCH_PARENT width, and a height of 0 with weight 1, let the page fill
            // whatever space the button and text leave.
            addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(col)
    }

    // Polls still posted would outlive this screen; the page goes with it.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        web.destroy()
        super.onDestroy()
    }

    private fun show(s: String) {
        out.text = s
        // Newlines become spaces so that each result is a single logcat line.
        Log.i(TAG, s.replace('\n', ' '))
    }

    private fun runTest() {
        show("running…")
        val from = 35.7006 to 51.3912
        val to = 35.6997 to 51.4136
        val priceParams = JSONObject()
            .put("origin", JSONObject().put("lat", from.first).put("lng", from.second))
            .put("destination", JSONObject().put("lat", to.first).put("lng", to.second))

        // The ride call starts only from inside the price callback, so the two requests never
        // overlap and both summaries are shown together.
        call("snapp.price", priceParams) { price ->
            call("snapp.ride_current", JSONObject()) { ride ->
                show("price: " + summaryPrice(price) + "\nride: " + summaryRide(ride))
            }
        }
    }

    private fun call(endpoint: String, params: JSONObject, done: (JSONObject) -> Unit) {
        val req = SiteApi.request(endpoint, params)
        // A null request means SiteApi refuses the endpoint. Done is still invoked, with an error
        // object, so the callback chain always completes.
        if (req == null) {
            done(JSONObject().put("error", "not_allowed"))
            return
        }
        // The id is the first 16 hex characters of a dash-free random UUID, and it pairs the start
        // script with its poll script.
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        web.evaluateJavascript(SiteApi.startScript(id, req), null)

        var tries = 0
        val poll = object : Runnable {
            override fun run() {
                web.evaluateJavascript(SiteApi.pollScript(id)) { raw ->
                    val inner = try {
                        // evaluateJavascript returns its result JSON-encoded. Decoding it yields
                        // the inner string, while a non-string such as JSON null becomes null.
                        JSONTokener(raw).nextValue() as? String
                    } catch (_: Throwable) {
                        null
                    }
                    // No string yet means no answer; retry up to 50 times, 300 ms apart.
                    if (inner == null || inner == "null") {
                        // The counter persists across reposts of this same Runnable, so the 50th
                        // empty poll ends with a timeout error after roughly 15 s.
                        if (++tries < 50) handler.postDelayed(this, 300)
                        else done(JSONObject().put("error", "timeout"))
                        return@evaluateJavascript
                    }
                    done(SiteApi.answer(inner))
                }
            }
        }
        handler.postDelayed(poll, 300)
    }

    private fun summaryPrice(a: JSONObject): String {
        // An error field ends the summary early, which covers not_allowed and timeout from call.
        a.optString("error").takeIf { it.isNotEmpty() }?.let { return "error $it" }
        // The response body sits under data.data, and a missing level falls back to the HTTP
        // status.
        val data = a.optJSONObject("data")?.optJSONObject("data")
        val services = data?.optJSONArray("services")
            ?: return "http ${a.optInt("status")}, no services"
        return (0 until services.length()).joinToString("; ") { i ->
            val s = services.getJSONObject(i)
            val amount = s.optJSONObject("price")?.optLong("final") ?: 0L
            val name = s.optJSONObject("info")?.optString("name")
            // Disabled services show "off". Enabled ones show the final price divided by 10, so
            // 1250000 becomes 125000 toman, and a missing price object shows 0.
            val tag = if (s.optBoolean("enabled")) "${amount / 10} toman" else "off"
            "$name $tag"
        }
    }

    private fun summaryRide(a: JSONObject): String {
        a.optString("error").takeIf { it.isNotEmpty() }?.let { return "error $it" }
        val data = a.optJSONObject("data")?.optJSONObject("data")
        // A ride is "none" when the nested data is missing or its ride field is JSON null.
        return "http ${a.optInt("status")}, ride=" +
            if (data == null || data.isNull("ride")) "none" else "present"
    }

    private companion object {
        const val TAG = "cupiSiteApiProbe"
    }
}
