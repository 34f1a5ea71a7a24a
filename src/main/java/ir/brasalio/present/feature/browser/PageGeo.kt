/*
 * Builds the page script that sends navigator.geolocation calls and geolocation permission queries
 * through a host message bridge, plus the Kotlin side that parses the page's JSON messages and
 * writes the replies. The page posts {id} for a position, {id,q:1} for a permission query and
 * {id,done} after a native reading, and every reply echoes the id. If the bridge is absent, the
 * host asks for fallback, or no reply comes within 8 s, the page reads native geolocation instead.
 * The fallback helpers rebuild the bridge for one HTTPS origin behind a per-page token.
 */
package ir.brasalio.present.feature.browser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URI
import java.security.SecureRandom

import org.json.JSONObject

/**
 * Installs at most once per geolocation object, marked by a non-writable __cupiGeo property, and
 * deletes the window bridge after capturing it. Native reads are forced to low accuracy:
 * {timeout:5000} becomes timeout 15000 with maximumAge 60000, while timeout 20000 is kept. Watch
 * ids are 1000000 plus the shared counter. Each watch asks the host again 5 s after every host
 * position and starts one native watch on fallback. Permission queries wait up to 3 s for the
 * host.
 */
internal const val GEOLOCATION_JS =
    "(function(){try{var g=navigator.geolocation;if(!g||g.__cupiGeo)return;\n" +
        "var b=window.__cupiGeo;try{delete window.__cupiGeo;}catch(_){}\n" +
        // Keep the native methods for the fallback path.
        "var gc=g.getCurrentPosition.bind(g),wp=g.watchPosition.bind(g),cw=g.clearWatch.bind(g);\n" +
        // Native reads are forced to low accuracy, with at least a 15 s timeout
        // and a 60 s maximum age.
        "function o(x){var y={};if(x)for(var k in x)y[k]=x[k];y.enableHighAccuracy=false;\n" +
        "if(!(y.timeout>15000))y.timeout=15000;if(!(y.maximumAge>60000))y.maximumAge=60000;return y;}\n" +
        "var n=0,cb={},ws={};\n" +
        "if(b)b.onmessage=function(ev){var m;try{m=JSON.parse(ev.data);}catch(_){return;}var c=cb[m.id];if(c){delete cb[m.id];c(m);}};\n" +
        "function pos(m){return {coords:{latitude:m.lat,longitude:m.lon,accuracy:m.acc,altitude:null,altitudeAccuracy:null,heading:null,speed:null},timestamp:m.ts};}\n" +
        "function er(c,t){return {code:c,message:t,PERMISSION_DENIED:1,POSITION_UNAVAILABLE:2,TIMEOUT:3};}\n" +
        // Tell the host once how a native reading ended.
        "function rs(id,t){if(b&&id)try{b.postMessage(JSON.stringify({id:id,done:t}));}catch(_){}}\n" +
        "function okf(id,s){var d=0;return function(p){if(!d){d=1;rs(id,'ok');}if(s)s(p);};}\n" +
        "function erf(id,e){var d=0;return function(r){if(!d){d=1;rs(id,'err'+(r&&r.code));}if(e)e(r);};}\n" +
        "function ask(s,e,fb){if(!b)return fb(0);var id=++n;var t=setTimeout(function(){if(cb[id]){delete cb[id];fb(id);}},8000);\n" +
        "cb[id]=function(m){clearTimeout(t);if(m.ok){if(s)s(pos(m));}else if(m.deny){if(e)e(er(1,'User denied Geolocation'));}else fb(id);};\n" +
        "try{b.postMessage(JSON.stringify({id:id}));}catch(_){clearTimeout(t);delete cb[id];fb(0);}}\n" +
        "Object.defineProperty(g,'__cupiGeo',{value:true});\n" +
        "g.getCurrentPosition=function(s,e,x){ask(s,e,function(id){gc(okf(id,s),erf(id,e),o(x));});};\n" +
        "g.watchPosition=function(s,e,x){var w=1000000+(++n);ws[w]={};\n" +
        "function tick(){if(!ws[w])return;ask(function(p){if(!ws[w])return;ws[w].t=setTimeout(tick,5000);if(s)s(p);},\n" +
        "function(r){if(ws[w]&&e)e(r);},function(id){if(ws[w]&&ws[w].nat==null)ws[w].nat=wp(okf(id,s),erf(id,e),o(x));});}\n" +
        "tick();return w;};\n" +
        "g.clearWatch=function(w){var h=ws[w];if(h){delete ws[w];clearTimeout(h.t);if(h.nat!=null)cw(h.nat);return;}cw(w);};\n" +
        // Geolocation permission queries report 'granted' only when the host says so.
        "var pm=navigator.permissions,pq=pm&&pm.query&&pm.query.bind(pm);\n" +
        "if(pq&&b)pm.query=function(d){var r=pq(d);if(!d||d.name!=='geolocation')return r;\n" +
        "function f(st){return new Promise(function(res){var id=++n;var t=setTimeout(function(){if(cb[id]){delete cb[id];res(st);}},3000);\n" +
        "cb[id]=function(m){clearTimeout(t);if(m.perm==='granted'){try{Object.defineProperty(st,'state',{get:function(){return 'granted';},configurable:true});}catch(_){}}res(st);};\n" +
        "try{b.postMessage(JSON.stringify({id:id,q:1}));}catch(_){clearTimeout(t);delete cb[id];res(st);}});}\n" +
        "return r.then(f,function(){return f({name:'geolocation',state:'prompt',onchange:null,addEventListener:function(){},removeEventListener:function(){}});});};\n" +
        "}catch(_){}})();"

/**
 * These window property names must match the literals inside the scripts, which read and delete
 * them.
 */
internal const val GEO_BRIDGE = "__cupiGeo"
internal const val GEO_BRIDGE_J = "__cupiGeoJ"

// Fallback scripts are only built for a hex token and a plain HTTPS origin.
private val TOKEN_RE = Regex("[0-9a-f]{16,64}")
/**
 * Allows lowercase host characters and an optional port but no path. The value then compares
 * exactly with location.origin and carries no quote or backslash into the script literal.
 */
private val HTTPS_ORIGIN_RE = Regex("https://[a-z0-9.-]{1,253}(:[0-9]{1,5})?")

fun geolocationAllowed(
    appLocationGranted: Boolean,
    browserLocationOn: Boolean,
    runOpen: Boolean,
    origin: String?,
): Boolean {
    if (!runOpen || !appLocationGranted || !browserLocationOn) return false
    val raw = origin?.trim()
    if (raw.isNullOrBlank()) return false
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) &&
        uri.host?.isNotBlank() == true &&
        uri.userInfo == null
}

/**
 * The script treats ok as a position and deny as error code 1. It takes anything else as the cue
 * to read native geolocation, so Wait and Fallback behave alike on the page.
 */
fun geoReply(id: Long, answer: GeoAnswer): String =
    JSONObject().put("id", id).apply {
        when (answer) {
            is GeoAnswer.Position -> put("ok", true)
                .put("lat", answer.fix.latitude)
                .put("lon", answer.fix.longitude)
                .put("acc", answer.fix.accuracy.toDouble())
                .put("ts", answer.fix.timeMs)
            GeoAnswer.Denied -> put("deny", true)
            GeoAnswer.Fallback, GeoAnswer.Wait -> put("fallback", true)
        }
    }.toString()

/**
 * Malformed JSON or a missing q gives false.
 */
fun geoIsPermissionQuery(message: String?): Boolean = message != null &&
    runCatching { JSONObject(message).optInt("q") == 1 }.getOrDefault(false)

// Reports 'granted' only for the main frame and only when location is allowed.
fun geoPermissionReply(id: Long, allowed: Boolean, isMainFrame: Boolean): String =
    JSONObject().put("id", id)
        .put("perm", if (allowed && isMainFrame) "granted" else "prompt").toString()

// How a native reading ended: "ok", or "err" followed by the geolocation error
// code 1-3; anything else gives null.
fun geoDone(message: String?): String? {
    if (message == null) return null
    return runCatching {
        // A missing done yields the empty string, which fails the set check. A script error
        // without a code arrives as errundefined and also gives null.
        val v = JSONObject(message).optString("done")
        v.takeIf { it in setOf("ok", "err1", "err2", "err3") }
    }.getOrNull()
}

fun geoRequestId(message: String?): Long? {
    if (message == null) return null
    // Ids outside 1 to 1_000_000_000, a missing id or bad JSON give null. The script's counter
    // starts at 1.
    return runCatching { JSONObject(message).getLong("id").takeIf { it in 1..1_000_000_000L } }
        .getOrNull()
}

// Re-exposes the bridge to the page of one origin, gated by a per-page token.
fun geoFallbackPrelude(token: String, origin: String): String {
    // Throws IllegalArgumentException unless the token is 16 to 64 lowercase hex digits and the
    // origin matches the HTTPS pattern.
    require(TOKEN_RE.matches(token) && HTTPS_ORIGIN_RE.matches(origin))
    // This has to run before GEOLOCATION_JS, because that script reads window.__cupiGeo once and
    // this one returns early after the shim is installed. Outgoing messages get the token
    // prepended, and incoming data is passed on only for the same token.
    return "(function(){try{if(location.origin!=='$origin')return;" +
        "var g=navigator.geolocation;if(!g||g.__cupiGeo)return;var J=window.__cupiGeoJ;if(!J)return;" +
        "try{delete window.__cupiGeoJ;}catch(_){}var t='$token';" +
        "var o={postMessage:function(m){J.postMessage(t,String(m));}};" +
        "Object.defineProperty(window,'__cupiGeoIn',{value:function(k,d){" +
        "if(k===t&&o.onmessage)o.onmessage({data:String(d)});}});window.__cupiGeo=o;}catch(_){}})();\n"
}

fun geoFallbackReplyJs(answer: String, token: String, origin: String): String {
    require(TOKEN_RE.matches(token) && HTTPS_ORIGIN_RE.matches(origin))
    // JSONObject.quote turns the reply into a double-quoted literal that can be spliced in as the
    // second argument.
    return "location.origin==='$origin'&&window.__cupiGeoIn&&window.__cupiGeoIn('$token'," +
        JSONObject.quote(answer) + ");"
}

/**
 * One tab's side of the bridge: the page's asks reach [answer] through a message listener, or,
 * where the WebView has none, through the token-gated fallback rebuilt at each page start.
 */
internal class PageGeo(private val context: Context, private val web: WebView) {
    private val rate = GeoRate()
    private val main = Handler(Looper.getMainLooper())
    private val listening = runCatching {
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }.getOrDefault(false)
    private var token = ""
    private var origin: String? = null

    init {
        if (listening) {
            WebViewCompat.addWebMessageListener(web, GEO_BRIDGE, setOf("*")) { _, message, source, isMainFrame, reply ->
                answer(message.data, source.toString(), isMainFrame) { reply.postMessage(it) }
            }
            WebViewCompat.addDocumentStartJavaScript(web, GEOLOCATION_JS, setOf("*"))
        } else {
            web.addJavascriptInterface(Fallback(), GEO_BRIDGE_J)
        }
    }

    /** A page of [url] started: without a listener, the bridge is rebuilt for its origin under a new token. */
    fun pageStarted(url: String?) {
        if (listening) return
        token = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val page = originOf(url)?.takeIf { HTTPS_ORIGIN_RE.matches(it) }
        origin = page
        if (page != null) web.evaluateJavascript(geoFallbackPrelude(token, page) + GEOLOCATION_JS, null)
    }

    inner class Fallback {
        @JavascriptInterface
        fun postMessage(key: String, message: String) {
            main.post {
                val from = origin
                if (key == token && from != null) answer(message, from, true) { web.evaluateJavascript(geoFallbackReplyJs(it, key, from), null) }
            }
        }
    }

    /** Answers one message of the page at [origin]; a position not yet held is waited for up to [GEO_WAIT_MS]. */
    internal fun answer(message: String?, origin: String?, isMainFrame: Boolean, reply: (String) -> Unit) {
        val id = geoRequestId(message) ?: return
        geoDone(message)?.let { return GeoLog.note("native", "$it ${originOf(origin)}") }
        if (!rate.take(SystemClock.elapsedRealtime())) return GeoLog.note("ask", "too often ${originOf(origin)}")
        val allowed = BrowserLocation.allowed(context, origin)
        if (geoIsPermissionQuery(message)) return reply(geoPermissionReply(id, allowed, isMainFrame))
        GeoLog.note("ask", geoDenyReason(BrowserLocation.appGranted(context), BrowserLocation.browserOn(context), BrowserLocation.run.open, origin))
        if (!allowed) BrowserLocation.requestAccess(context, origin)
        else if (!phoneLocationOn(context)) BrowserLocation.askPhoneLocation()
        val first = geoBridgeAnswer(allowed, isMainFrame, AppLocation.best(), waited = false)
        if (first != GeoAnswer.Wait) return reply(geoReply(id, first))
        var done = false
        val cancel = AppLocation.next { fix -> main.post { if (!done) { done = true; reply(geoReply(id, GeoAnswer.Position(fix))) } } }
        main.postDelayed({
            if (!done) {
                done = true
                cancel()
                reply(geoReply(id, geoBridgeAnswer(BrowserLocation.allowed(context, origin), isMainFrame, AppLocation.best(), waited = true)))
            }
        }, GEO_WAIT_MS)
    }
}
