package ir.brasalio.present.feature.browser

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Geocoder
import android.os.Message
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.IOException
import java.net.URI
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

private const val API_BUDGET_MS = 18000L
private const val LOCATION_LEASE_MS = 600000L
private const val OPEN_FOR_API_MS = 9000L

@Composable
fun rememberBrowserRelayExecutor(post: suspend (String, JSONObject) -> JSONObject): BrowserRelayExecutor? {
    val context = LocalContext.current
    val executor = remember(context, post) {
        runCatching { BrowserRelayExecutor(context, post) }
            .onFailure { GeoLog.note("webview", "create failed ${it.javaClass.simpleName}") }
            .getOrNull()
    }
    DisposableEffect(executor) { onDispose { executor?.close() } }
    return executor
}

/** Who drives the page: the agent, or the user who took it. */
enum class AgentStatusFlow { Agent, UserOwned }

/**
 * The phone's browser working for a chat run. [handle] claims one browser call of a run, carries it
 * out in the tabs' WebViews with the page scripts and posts the observation back through [post]
 * (a path under the API base and a JSON body). The user can watch the page, take it, give it back,
 * end a takeover and answer the cards (a request, an app offer, ride and box quotes) it raises.
 * Every state here is Compose state, changed on the main thread.
 */
class BrowserRelayExecutor(
    private val context: Context,
    private val post: suspend (String, JSONObject) -> JSONObject,
) : BrowserWindows {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Values the user typed into a card, by field ref; an observation showing one is not sent. */
    private val typed = mutableMapOf<String, String>()
    private val relay = PhoneBrowserRelay({ typed.values.filter { it.length >= 3 } }, post)

    private var nextTab = 1
    private val windows = mutableStateListOf<ReadOnlyBrowser>()

    /** The tab shown and driven. */
    var browser by mutableStateOf(newTab())
        private set

    /** The tabs, for the strip. */
    val tabs: List<BrowserTab> get() = windows.map { BrowserTab(it.id, it.host, it === browser) }

    /** The host of the page shown, "" before any page. */
    val pageHost: String get() = browser.host

    /** Where on the page (0 top, 1 bottom) the last snapshot's focus stood, for the preview. */
    var previewFocus by mutableFloatStateOf(0f)
        private set

    /** The reason of a takeover the agent asked for ("captcha", "payment", …), null when none. */
    var takeover by mutableStateOf<String?>(null)
        private set
    var takeoverStartHost by mutableStateOf("")
        private set
    val takeoverHost: String get() = browser.host
    private var takeoverDone: CompletableDeferred<Boolean>? = null

    var statusFlow by mutableStateOf(AgentStatusFlow.Agent)
    val paused: Boolean get() = statusFlow == AgentStatusFlow.UserOwned

    /** A call waits for the user to give the page back. */
    var needsResume by mutableStateOf(false)
    var canTakeControl by mutableStateOf(false)
    var task by mutableStateOf("")
    var controlError by mutableStateOf("")
        private set
    private var resumed = CompletableDeferred<Unit>()

    /** The card waiting for the user, and the answer the waiting call gets from it. */
    var request by mutableStateOf<BrowserRequest?>(null)
    private var answer: CompletableDeferred<JSONObject>? = null
    var appOffer by mutableStateOf<AppOffer?>(null)
        private set
    private var busyState by mutableStateOf(false)
    val busy: Boolean get() = busyState
    /** The last error of a card, for [signinError]. */
    internal var cardError by mutableStateOf("")
        private set

    /** The signed-in account's phone, to prefill a site's phone field; the shell sets it. */
    var accountPhone: suspend () -> String? = { null }

    val wallet: CardWallet? = runCatching { CardWallet.create(context) }.getOrNull()
    var savedCard by mutableStateOf(wallet?.facts())
        internal set

    var rideQuote by mutableStateOf<RideQuote?>(null)
        private set
    var priceCard by mutableStateOf(false)
        private set
    var rideWatch by mutableStateOf(false)
        private set
    var rideCategory by mutableStateOf<Int?>(null)
        private set
    var boxQuote by mutableStateOf<BoxQuote?>(null)
        private set
    var boxPriceCard by mutableStateOf(false)
        private set
    var boxWatch by mutableStateOf(false)
        private set
    /** The delivery ordered here, as its site last told. */
    var boxLive by mutableStateOf<BoxLive?>(null)
        private set
    private var priceParams: Pair<String, JSONObject>? = null

    private var session = UUID.randomUUID().toString()
    private var run = 0L
    private var seq = 0
    private var armedUntil = 0L
    private var running: Deferred<JSONObject>? = null
    private var stopped: String? = null
    private var lease: Job? = null

    private fun endLocation() {
        lease?.cancel()
        BrowserLocation.run.end()
        BrowserLocation.runEnded()
    }

    init {
        BrowserBridge.executor = this
    }

    /** The browser session: new after [reset]. */
    fun sessionId(): String = session

    /**
     * Claims the call [exchange] of [run], carries out [operation] and posts the observation. While
     * the user holds the page the call waits ([needsResume]) until the page is given back.
     */
    suspend fun handle(run: Long, exchange: UUID, operation: String) = withContext(Dispatchers.Main.immediate) {
        if (paused) {
            needsResume = true
            resumed.await()
        }
        val ticket = BrowserLocation.run.ticket()
        val call = relay.claim(run, exchange)
        // Pages may read the phone's location while a run uses the browser, and for a lease after.
        if (BrowserLocation.run.start(ticket)) BrowserLocation.runStarted(context)
        lease?.cancel()
        lease = scope.launch { delay(LOCATION_LEASE_MS); endLocation() }
        this@BrowserRelayExecutor.run = run
        canTakeControl = true
        controlError = ""
        stopped = null
        val budget = operationBudgetMillis(call.expiresAt, System.currentTimeMillis()).coerceAtLeast(1_000L)
        val job = scope.async { perform(call, budget) }
        running = job
        val observation = try {
            job.await()
        } catch (e: CancellationException) {
            val reason = stopped ?: run {
                job.cancel()
                throw e
            }
            JSONObject().put("error", "user_control").put("note", reason)
        } catch (e: Exception) {
            JSONObject().put("error", if (e is IOException) "unavailable" else "invalid_observation")
        } finally {
            running = null
        }
        relay.answer(call, observation)
    }

    private suspend fun perform(call: ClaimedBrowserCall, budget: Long): JSONObject {
        val args = call.arguments
        return when (call.operation) {
            "open" -> open(args.optString("url"), budget) ?: observe(null)
            "read" -> args.optString("url").takeIf { it.isNotEmpty() && it != browser.url }
                ?.let { open(it, budget) } ?: observe(args.optString("query").ifEmpty { null })
            "search" -> observe(args.optString("query").ifEmpty { null })
            "click" -> act(args, budget) { clickScript(seq, args.getString("ref"), args.optString("label"), args.optString("href").ifEmpty { null }) }
            "type" -> act(args, budget) { typeScript(seq, args.getString("ref"), args.getString("text"), args.optBoolean("submit")) }
            "select" -> act(args, budget) { selectScript(seq, args.getString("ref"), args.optString("label"), args.getInt("option")) }
            "scroll" -> {
                val sign = if (args.optString("direction") == "up") "-" else ""
                eval("(() => { window.scrollBy(0, ${sign}innerHeight * 0.8); return 'ok'; })()")
                observe(null)
            }
            "back" -> {
                val before = browser.loads.value
                if (browser.canGoBack()) {
                    browser.goBack()
                    awaitLoad(browser, before, budget)
                }
                observe(null)
            }
            "tabs" -> {
                if (args.has("tab")) showTab(args.getInt("tab"))
                JSONObject().put("tabs", JSONArray(tabs.map { JSONObject().put("id", it.id).put("host", it.host).put("active", it.active) }))
            }
            "handoff", "pay" -> if (call.operation == "pay" && args.has("fields")) ask(BrowserRequest.Kind.PAY, args) else handoff(args.optString("reason").ifEmpty { if (call.operation == "pay") "payment" else "" })
            "signin" -> ask(BrowserRequest.Kind.SIGNIN, args)
            "site_api" -> siteApi(args.getString("endpoint"), args.optJSONObject("params") ?: JSONObject(), budget)
            "wait_ride" -> waitRide(budget)
            "location" -> location()
            else -> JSONObject().put("error", "not_allowed")
        }
    }

    /** Opens [url] when it may be opened; null once it is loaded, else the refusal. */
    private suspend fun open(url: String, budget: Long): JSONObject? {
        if (openable(url) == null) return JSONObject().put("error", "not_allowed")
        val tab = browser
        val before = tab.loads.value
        tab.loadUrl(url)
        awaitLoad(tab, before, budget)
        return null
    }

    private suspend fun awaitLoad(tab: ReadOnlyBrowser, before: Int, budget: Long) {
        withTimeoutOrNull(budget) { tab.loads.first { it > before } }
    }

    /** Runs an action script on the last snapshot's refs; a control that commits asks the user first. */
    private suspend fun act(args: JSONObject, budget: Long, script: () -> String): JSONObject {
        if (args.optBoolean("confirm")) {
            val asked = BrowserRequest(
                BrowserRequest.Kind.COMMIT, pageHost, args.optString("label"), args.optString("summary"), run, seq,
                args.optString("ref"),
            )
            val decided = await(asked)
            if (!decided.optBoolean("approved")) return decided
        }
        val before = browser.loads.value
        armedUntil = System.currentTimeMillis() + WINDOW_GRACE_MS
        val result = eval(script())
        when {
            result == null -> return JSONObject().put("error", "timeout")
            result.startsWith("get:") -> {
                val url = result.removePrefix("get:")
                if (openable(url)?.host != URI(browser.url ?: "").host) return JSONObject().put("error", "not_allowed")
                browser.loadUrl(url)
            }
            result != "ok" -> return JSONObject().put("error", result)
        }
        withTimeoutOrNull(minOf(budget, 3_000L)) { browser.loads.first { it > before } }
        return observe(null)
    }

    /** Reads the page (or the rows matching [query]) into an observation; retries once when asked to. */
    private suspend fun observe(query: String?): JSONObject {
        var retried = false
        while (true) {
            val next = seq + 1
            val raw = withTimeoutOrNull(SNAPSHOT_BUDGET_MS) { eval(snapshotScript(next, query)) }
            val page = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: JSONObject().put("error", if (raw == null) "timeout" else "invalid_observation")
            if (page.has(SCRIPT_ERROR)) return JSONObject().put("error", "script_error").put("name", scriptErrorName(page.optString(SCRIPT_ERROR)))
            val retry = snapshotRetryReason(page)
            if (retry != null) {
                if (retried) return JSONObject().put("error", snapshotGiveUpError(retry))
                retried = true
                continue
            }
            if (page.has("error")) return page
            seq = next
            previewFocus = page.optDouble("previewFocus", 0.0).toFloat()
            return page.put("url", browser.url.orEmpty()).put("host", pageHost)
        }
    }

    /** Runs [script] in the shown page; its string result, or null when it gave none. */
    private suspend fun eval(script: String): String? {
        val raw = suspendCancellableCoroutine { done ->
            browser.evaluateJavascript(guardedScript(script)) { if (done.isActive) done.resume(it) }
        }
        return runCatching { JSONArray("[$raw]").opt(0) as? String }.getOrNull()
    }

    private suspend fun handoff(reason: String): JSONObject {
        val done = CompletableDeferred<Boolean>()
        takeoverDone = done
        takeoverStartHost = pageHost
        takeover = reason
        val handedBack = try {
            done.await()
        } finally {
            takeover = null
            takeoverDone = null
        }
        return if (handedBack) observe(null).put("handed_back", true) else JSONObject().put("error", "declined")
    }

    /** Raises a sign-in or payment card for the fields the call names; the answer is what came of it. */
    private suspend fun ask(kind: BrowserRequest.Kind, args: JSONObject): JSONObject {
        val list = args.optJSONArray("fields") ?: JSONArray()
        val fields = (0 until list.length()).mapNotNull { i ->
            list.optJSONObject(i)?.let { it.optString("ref") to it.optString("kind") }?.takeIf { it.first.isNotEmpty() }
        }
        // The amount, unit and merchant a payment card shows are read from the bank's page, never
        // taken from the call.
        val facts = if (kind != BrowserRequest.Kind.PAY) null else
            PAY_FACTS_JS.takeIf { it.isNotBlank() }?.let { eval(it) }?.let { runCatching { JSONObject(it) }.getOrNull() }
        val asked = BrowserRequest(
            kind, pageHost, args.optString("label"), args.optString("summary"), run, seq, args.optString("submit"), fields,
            facts?.optString("amount").orEmpty(), facts?.optString("unit").orEmpty(), facts?.optString("merchant").orEmpty(),
        )
        return await(asked)
    }

    private suspend fun await(asked: BrowserRequest): JSONObject {
        val waiting = CompletableDeferred<JSONObject>()
        answer = waiting
        cardError = ""
        request = asked
        return try {
            waiting.await()
        } finally {
            if (request == asked) request = null
            if (answer === waiting) answer = null
        }
    }

    private fun settle(asked: BrowserRequest, result: JSONObject) {
        if (request != asked) return
        request = null
        answer?.complete(result)
    }

    /** The user's answer to a commit card; a sign-in or payment card declined with false. */
    fun decide(approved: Boolean) {
        val asked = request ?: return
        settle(asked, if (approved) JSONObject().put("approved", true) else JSONObject().put("error", "declined"))
    }

    /** Hands a card's typed [values] to the page; false when a field is still empty. */
    fun submitCard(values: Map<String, String>): Boolean {
        val asked = request ?: return false
        if (asked.fields.any { values[it.first].isNullOrBlank() }) return false
        scope.launch {
            busyState = true
            try {
                send(asked, values)
            } finally {
                busyState = false
            }
        }
        return true
    }

    /** Fills [asked] with [values] and answers its call with the page that followed; the script's word. */
    internal suspend fun send(asked: BrowserRequest, values: Map<String, String>): String {
        val result = fill(asked, values)
        settle(asked, if (result == "ok") observe(null).put("filled", true) else JSONObject().put("error", result))
        return result
    }

    /** Writes [values] into the page's fields of [asked] and presses its button; the script's word. */
    private suspend fun fill(asked: BrowserRequest, values: Map<String, String>): String {
        val list = asked.fields.mapNotNull { (ref, kind) -> values[ref]?.let { Triple(ref, kind, it.trim()) } }
        list.forEach { typed[it.first] = it.third }
        val host = asked.host.lowercase().removePrefix("www.")
        val signin = asked.kind == BrowserRequest.Kind.SIGNIN
        val before = browser.loads.value
        val result = eval(fillScript(asked.seq, host, signin, list, asked.ref, asked.label)) ?: "timeout"
        if (result == "ok") withTimeoutOrNull(3_000L) { browser.loads.first { it > before } }
        return result
    }

    /** Ends a card with what the page said once it was done, as [prompt] shows it. */
    fun complete(prompt: Prompt, asked: BrowserRequest) {
        val result = JSONObject().put("done", true).put("title", prompt.title).put("text", prompt.text)
        prompt.url?.let { result.put("url", it) }
        prompt.table?.let { result.put("table", it) }
        settle(asked, result)
    }

    /** Forgets what was typed into the fields [refs]. */
    internal fun forget(refs: Collection<String>) {
        refs.forEach { typed.remove(it) }
    }

    /** Drops the card and answers its call as stopped; false while a fill is running. */
    internal fun abort(): Boolean {
        if (busy) return false
        val waiting = answer ?: return true
        request = null
        waiting.complete(JSONObject().put("error", "user_control"))
        return true
    }

    fun setBusy(value: Boolean) {
        busyState = value
    }

    fun setError(message: String) {
        cardError = message
    }

    /** Opens the offered bank app; false when no app took it. */
    fun openAppOffer(context: Context): Boolean {
        val offer = appOffer ?: return false
        val intent = runCatching { Intent.parseUri(offer.uri, Intent.URI_INTENT_SCHEME) }.getOrNull() ?: return false
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        if (!appDataAllowed(intent.data?.scheme)) return false
        return try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            appOffer = null
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    fun declineAppOffer() {
        appOffer = null
    }

    fun forgetSavedCard() {
        wallet?.forget()
        savedCard = null
    }

    /** The user gives up or takes the page: [stop] ends what the agent is doing with [reason]. */
    suspend fun stop(reason: String) {
        task = reason
        val job = running ?: return
        stopped = reason
        job.cancel()
        runCatching { job.await() }
    }

    /** Lets a call waiting on the user go on, and tells [claimed] who drives now. */
    suspend fun requestClaim(claimed: (AgentStatusFlow) -> Unit) {
        setPaused(false)
        claimed(AgentStatusFlow.Agent)
    }

    fun setPaused(paused: Boolean) {
        statusFlow = if (paused) AgentStatusFlow.UserOwned else AgentStatusFlow.Agent
        if (!paused) {
            needsResume = false
            resumed.complete(Unit)
            resumed = CompletableDeferred()
        }
    }

    /** Ends a takeover: [handedBack] true gives the page back to the agent, false declines the step. */
    fun endTakeover(handedBack: Boolean) {
        takeoverDone?.complete(handedBack)
    }

    fun showTab(id: Int) {
        windows.firstOrNull { it.id == id }?.let { browser = it }
    }

    override fun open(opener: ReadOnlyBrowser?, userGesture: Boolean, message: Message?): Boolean {
        if (message == null || !windowAllowed(System.currentTimeMillis(), armedUntil, userGesture, paused || takeover != null)) return false
        tabToClose(windows.toList(), browser)?.let { close(it) }
        val tab = newTab()
        (message.obj as? WebView.WebViewTransport)?.webView = tab
        message.sendToTarget()
        browser = tab
        return true
    }

    override fun appLink(tab: ReadOnlyBrowser?, url: String, userGesture: Boolean) {
        val kind = appLinkKind(url, paymentPage(tab?.url.orEmpty()))
        GeoLog.browser("app link ${appTarget(url)} $kind")
        if (kind == AppLinkKind.BANK) appOffer = AppOffer(appTarget(url), url, tab?.host.orEmpty(), run)
    }

    override fun close(tab: ReadOnlyBrowser?) {
        if (tab == null || windows.size < 2) return
        windows.remove(tab)
        if (browser === tab) browser = windows.last()
        tab.destroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun newTab(): ReadOnlyBrowser {
        val tab = ReadOnlyBrowser(context, nextTab++)
        tab.userInput = { paused || takeover != null }
        tab.settings.javaScriptEnabled = true
        tab.settings.domStorageEnabled = true
        tab.settings.setSupportMultipleWindows(true)
        tab.settings.javaScriptCanOpenWindowsAutomatically = false
        val geo = PageGeo(context, tab)
        tab.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                tab.mainFrameError = null
                geo.pageStarted(url)
                tab.host = runCatching { URI(url).host.orEmpty() }.getOrDefault("")
            }

            override fun onPageFinished(view: WebView, url: String) {
                tab.host = runCatching { URI(url).host.orEmpty() }.getOrDefault(tab.host)
                tab.loads.value++
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (!request.isForMainFrame) return
                tab.mainFrameError = when (error.errorCode) {
                    ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT -> "site_down"
                    else -> "error"
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (appLinkKind(url, false) == null) return false
                appLink(tab, url, request.hasGesture())
                return true
            }
        }
        tab.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean =
                open(tab, isUserGesture, resultMsg)

            override fun onCloseWindow(window: WebView) = close(window as? ReadOnlyBrowser)

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                callback?.invoke(origin, BrowserLocation.allowed(context, origin), false)
            }
        }
        windows.add(tab)
        return tab
    }

    /** Signs the browser out of every site and forgets the cards, tabs and quotes (sign-out). */
    fun reset() {
        running?.let {
            stopped = "reset"
            it.cancel()
        }
        answer?.complete(JSONObject().put("error", "user_control"))
        takeoverDone?.complete(false)
        request = null
        appOffer = null
        typed.clear()
        windows.filter { it !== browser }.forEach { close(it) }
        browser.stopLoading()
        browser.clearHistory()
        browser.loadUrl("about:blank")
        browser.host = ""
        runCatching { CookieManager.getInstance().removeAllCookies(null) }
        runCatching { WebStorage.getInstance().deleteAllData() }
        statusFlow = AgentStatusFlow.Agent
        needsResume = false
        canTakeControl = false
        task = ""
        controlError = ""
        rideQuote = null
        priceCard = false
        rideWatch = false
        boxQuote = null
        boxPriceCard = false
        boxWatch = false
        boxLive = null
        priceParams = null
        session = UUID.randomUUID().toString()
        endLocation()
    }

    fun close() {
        endLocation()
        scope.cancel()
        if (BrowserBridge.executor === this) BrowserBridge.executor = null
        windows.forEach { it.destroy() }
    }

    /** A call to a site's own API, made inside its signed-in page; committing endpoints ask the user first. */
    private suspend fun siteApi(endpoint: String, params: JSONObject, budget: Long): JSONObject {
        if (!SiteApi.known(endpoint) || !SiteApiSwitch.on(context)) return JSONObject().put("error", "not_allowed")
        val here = if (!SiteApi.wantsHere(params)) null else
            AppLocation.best()?.let { it.latitude to it.longitude } ?: return JSONObject().put("error", "location_unavailable")
        val call = SiteApi.request(endpoint, params, here) ?: return JSONObject().put("error", "invalid_arguments")
        SiteApi.commitLabels[endpoint]?.let { label ->
            val host = SiteApi.hostOf(endpoint)
            val decided = await(BrowserRequest(BrowserRequest.Kind.COMMIT, host, label, params.optString("summary"), run, seq, "site_api"))
            if (!decided.optBoolean("approved")) return decided
        }
        val answer = site(SiteApi.hostOf(endpoint), budget) { SiteApi.startScript(it, call) }
        quoted(endpoint, params, answer)
        if (endpoint == "snappbox.order") {
            boxOrder = answer.optJSONObject("data")?.let { it.optString("orderId").ifEmpty { it.optString("id") } }?.ifEmpty { null }
            boxWatch = boxOrder != null
        }
        return answer
    }

    /** Opens [host]'s page when another is shown, runs [script] there and polls for what it parks. */
    private suspend fun site(host: String, budget: Long, script: (String) -> String): JSONObject =
        SiteApi.answer(parked(host, budget, script))

    private suspend fun parked(host: String, budget: Long, script: (String) -> String): String? {
        if (browser.host != host) {
            val before = browser.loads.value
            browser.loadUrl("https://$host/")
            awaitLoad(browser, before, minOf(budget, OPEN_FOR_API_MS))
        }
        val id = UUID.randomUUID().toString().replace("-", "").take(16)
        eval(script(id)) ?: return null
        return withTimeoutOrNull(minOf(budget, API_BUDGET_MS)) {
            var got: String? = null
            while (got == null || got == "null") {
                delay(300)
                got = eval(SiteApi.pollScript(id))
            }
            got
        }
    }

    /** Keeps a price answer as the quote its card shows. */
    private fun quoted(endpoint: String, params: JSONObject, answer: JSONObject) {
        if (!endpoint.endsWith(".price") || answer.has("error")) return
        priceParams = endpoint to params
        if (endpoint.startsWith("snappbox.") || endpoint.startsWith("tapsibox.")) {
            boxQuote = boxQuoteOf(endpoint, params, answer.optJSONObject("data"), boxQuote)
            boxPriceCard = boxQuote != null
        } else {
            rideQuote = rideQuoteOf(endpoint, answer.optJSONObject("data"))
            priceCard = rideQuote != null
        }
    }

    /**
     * The phone's fix, as the page bridge would give it: only while the run's browser location is
     * allowed (else the reason's code), waiting up to [GEO_WAIT_MS] for a first fix, with a short
     * area where the phone's geocoder names the place.
     */
    private suspend fun location(): JSONObject {
        val granted = BrowserLocation.appGranted(context)
        val on = BrowserLocation.browserOn(context)
        val open = BrowserLocation.run.open
        if (!granted || !on || !open) return JSONObject().put("error", geoDenyReason(granted, on, open, null))
        val fix = AppLocation.best() ?: withTimeoutOrNull(GEO_WAIT_MS) {
            suspendCancellableCoroutine { waiting ->
                val cancel = AppLocation.next { waiting.resume(it) }
                waiting.invokeOnCancellation { cancel() }
            }
        } ?: return JSONObject().put("error", "location_unavailable")
        @Suppress("DEPRECATION")
        val place = withContext(Dispatchers.IO) {
            runCatching { Geocoder(context).getFromLocation(fix.latitude, fix.longitude, 1) }.getOrNull()?.firstOrNull()
        }
        val area = coarseArea(listOf(place?.subLocality, place?.locality, place?.adminArea))
        return JSONObject().put("lat", fix.latitude).put("lon", fix.longitude).put("acc", fix.accuracy.toDouble()).put("ts", fix.timeMs)
            .apply { if (area.isNotEmpty()) put("area", area) }
    }

    /** Watches the current ride until a driver is assigned or the budget ends. */
    private suspend fun waitRide(budget: Long): JSONObject {
        rideWatch = true
        try {
            return withTimeoutOrNull(budget) {
                while (true) {
                    val page = observe(null)
                    if (page.has("error")) return@withTimeoutOrNull page
                    rideAssignmentDetails(page)?.let { return@withTimeoutOrNull JSONObject().put("assigned", JSONArray(it)) }
                    delay(3_000)
                }
                @Suppress("UNREACHABLE_CODE") JSONObject()
            } ?: JSONObject().put("assigned", JSONArray())
        } finally {
            rideWatch = false
        }
    }

    private suspend fun reprice(endpoint: String, params: JSONObject): JSONObject =
        withContext(Dispatchers.Main.immediate) { siteApi(endpoint, params, API_BUDGET_MS) }

    /** Prices the ride again in [category] with [voucher] (null: none). */
    suspend fun repriceRide(category: Int?, voucher: String?) {
        val (endpoint, params) = priceParams?.takeIf { !it.first.contains("box") } ?: return
        val next = JSONObject(params.toString())
        next.remove("voucher_code")
        voucher?.let { next.put("voucher_code", it) }
        category?.let { next.put("category", it) }
        rideCategory = category
        reprice(endpoint, next)
    }

    /** Prices the delivery again with [code] (null removes the voucher). */
    suspend fun applyBoxVoucher(code: String?) = boxPrice { it.remove("voucher_code"); code?.let { c -> it.put("voucher_code", c) } }

    /** Prices the delivery again as the kind [key]. */
    suspend fun pickBoxKind(key: String) = boxPrice { it.put(if (it.has("service")) "service" else "category", key) }

    /** Prices every kind of the quote's family, so the card can show them side by side. */
    suspend fun priceBoxFamily() {
        for (key in boxQuote?.family.orEmpty()) if (boxQuote?.prices?.containsKey(key) != true) pickBoxKind(key)
    }

    private suspend fun boxPrice(change: (JSONObject) -> Unit) {
        val (endpoint, params) = priceParams?.takeIf { it.first.contains("box") } ?: return
        val next = JSONObject(params.toString()).also(change)
        reprice(endpoint, next)
    }

    fun dismissBox() {
        boxPriceCard = false
        boxQuote = null
    }

    private var boxOrder: String? = null

    /** Reads the ordered delivery's state and driver into [boxLive]; the watch ends once it is delivered or cancelled. */
    suspend fun viewBox() = withContext(Dispatchers.Main.immediate) {
        val order = boxOrder ?: return@withContext
        val raw = parked(SiteApi.BOX_HOST, API_BUDGET_MS) { SiteApi.boxViewScript(it, order) }
        val o = runCatching { JSONObject(raw!!).getJSONObject("order") }.getOrNull() ?: return@withContext
        val live = BoxLive(
            orderId = o.optString("id"), status = o.optString("status"), kind = o.optString("kind"), name = o.optString("name"),
            photo = o.optString("photo"), plate = o.optString("plate"), vehicle = o.optString("vehicle"), phone = o.optString("phone"),
            etaMinutes = (o.opt("eta") as? Number)?.toInt(), fareRial = (o.opt("fare") as? Number)?.toLong(), atPickup = o.optBoolean("atPickup"),
        )
        val ended = live.step == 4 || live.step == -1
        boxLive = live.copy(ended = ended)
        if (ended) boxWatch = false
    }

    /** Cancels the delivery ordered here with the site's reason [reasonId] (else its first) and [text]; "" when it went, else why not. */
    suspend fun cancelBox(reasonId: Int, text: String): String = withContext(Dispatchers.Main.immediate) {
        val order = boxOrder ?: return@withContext "سفارشی برای لغو نیست."
        val category = boxQuote?.prices?.keys?.firstOrNull().orEmpty()
        val listed = parked(SiteApi.BOX_HOST, API_BUDGET_MS) { SiteApi.boxReasonsScript(it, category, "PENDING") }
        val reasons = runCatching { JSONObject(listed!!).getJSONArray("reasons") }.getOrNull()
        val ids = (0 until (reasons?.length() ?: 0)).map { reasons!!.getJSONObject(it).optInt("id") }
        val reason = ids.firstOrNull { it == reasonId } ?: ids.firstOrNull() ?: return@withContext "دلیلی برای لغو پیدا نشد."
        val answer = site(SiteApi.BOX_HOST, API_BUDGET_MS) { SiteApi.boxCancelScript(it, order, reason, text) }
        when {
            answer.has("error") -> "لغو نشد (${answer.optString("error")})."
            answer.optInt("status") in 200..299 -> "".also { boxOrder = null; boxWatch = false }
            else -> "لغو نشد."
        }
    }
}

/** A URL the agent may open: an https page on a public host, or on a host the app knows. */
internal fun openable(url: String): URI? = genericBrowserUrl(url) ?: runCatching { URI(url) }.getOrNull()?.takeIf { uri ->
    val host = uri.host?.lowercase() ?: return@takeIf false
    uri.scheme == "https" && uri.port == -1 && uri.rawUserInfo == null &&
        knownHosts.any { it.isNotEmpty() && (host == it || host.endsWith(".$it")) }
}

/** A ride quote from a price answer: Tapsi's services by category, their prices by step. */
internal fun rideQuoteOf(endpoint: String, data: JSONObject?): RideQuote? {
    val categories = data?.optJSONArray("categories") ?: return null
    val options = mutableListOf<RideOption>()
    val tabs = mutableListOf<Pair<Int, String>>()
    for (c in 0 until categories.length()) {
        val category = categories.optJSONObject(c) ?: continue
        tabs += c to category.optString("title")
        val items = category.optJSONArray("items") ?: continue
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val prices = item.optJSONArray("prices")
            val steps = (0 until (prices?.length() ?: 0)).mapNotNull { (prices?.opt(it) as? Number)?.toLong() }
            val step = item.optInt("defaultPriceStep").coerceIn(0, (steps.size - 1).coerceAtLeast(0))
            val discount = (item.optJSONArray("discounts")?.opt(step) as? Number)?.toLong() ?: 0L
            val price = steps.getOrNull(step)
            options += RideOption(
                id = options.size, name = item.optString("subtitle").ifEmpty { item.optString("key") }, toman = price,
                etaMinutes = null, available = item.optBoolean("isAvailable", true), reason = "",
                beforeDiscount = price?.let { it + discount }?.takeIf { discount > 0 }, key = item.optString("key"),
                tab = c, note = category.optString("title"), steps = steps,
            )
        }
    }
    return RideQuote(options, categories = tabs, site = endpoint.substringBefore('.')).takeIf { options.isNotEmpty() }
}

/** A delivery quote from a price answer, merged into [old] when it prices another kind of the same trip. */
internal fun boxQuoteOf(endpoint: String, params: JSONObject, data: JSONObject?, old: BoxQuote?): BoxQuote? {
    data ?: return old
    val kind = params.optString("category").ifEmpty { params.optString("service") }
    val fare = listOf("finalCustomerFare", "totalFare", "price", "fare").firstNotNullOfOrNull { key ->
        (data.opt(key) as? Number)?.toLong()
    } ?: return old
    val price = BoxPrice(
        toman = fare / 10, beforeToman = (data.opt("customerFare") as? Number)?.toLong()?.div(10)?.takeIf { it > fare / 10 },
        pricingId = data.optString("pricingId"), totalFare = fare, etaMinutes = (data.opt("eta") as? Number)?.toInt(),
        distanceKm = (data.opt("distance") as? Number)?.toDouble(), label = kind,
    )
    fun point(key: String) = params.optJSONObject(key)?.let { it.optDouble("lat") to it.optDouble("lng") } ?: (0.0 to 0.0)
    val places = params.optString("origin_label") to params.optString("destination_label")
    val prices = (old?.takeIf { it.places == places }?.prices.orEmpty()) + (kind to price)
    return BoxQuote(point("origin") to point("destination"), places, prices, site = endpoint.substringBefore('.'))
}
