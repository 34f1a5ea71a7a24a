/*
 * The launcher activity: the shell of the app. A pager of the three tabs, the six destinations
 * opened over it, the shell's sheets and a snackbar for notices. A launch intent's
 * present.open / present.ref extras become the launch request that the shell routes.
 */
package ir.brasalio.present

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.designsystem.PageStyle
import ir.brasalio.present.core.designsystem.PresentField
import ir.brasalio.present.core.designsystem.PresentSheet
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.PresentTheme
import ir.brasalio.present.core.designsystem.presentPageBrush
import ir.brasalio.present.core.designsystem.rememberDarkTheme
import ir.brasalio.present.core.designsystem.rememberPageStyle
import ir.brasalio.present.core.designsystem.setDarkTheme
import ir.brasalio.present.core.designsystem.setPageStyle
import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.browser.webViewProblem
import ir.brasalio.present.feature.browser.webViewState
import ir.brasalio.present.feature.browser.WebViewLevel
import ir.brasalio.present.feature.browser.WebViewRepair
import ir.brasalio.present.feature.chat.ChatComposerActions
import ir.brasalio.present.feature.chat.ChatSignInRequired
import ir.brasalio.present.feature.chat.ChatSource
import ir.brasalio.present.feature.chat.ConversationState
import ir.brasalio.present.feature.chat.JsonChatSource
import ir.brasalio.present.feature.home.HomeCache
import ir.brasalio.present.feature.home.JsonAgentsSource
import ir.brasalio.present.feature.home.HomeScreen
import ir.brasalio.present.feature.home.HomeSignInRequired
import ir.brasalio.present.feature.home.JsonHomeSource
import ir.brasalio.present.feature.home.HomeSource
import ir.brasalio.present.feature.notify.EXTRA_OPEN
import ir.brasalio.present.feature.notify.EXTRA_REF
import ir.brasalio.present.feature.notify.NotifyScreen
import ir.brasalio.present.feature.tasks.JsonTasksSource
import ir.brasalio.present.feature.tasks.TasksSource
import ir.brasalio.present.feature.tasks.LiveTaskDetails
import ir.brasalio.present.feature.tasks.TaskRow
import ir.brasalio.present.feature.tasks.TasksScreen
import ir.brasalio.present.feature.tasks.TasksSignInRequired
import kotlinx.coroutines.CancellationException
import ir.brasalio.present.widget.WidgetScreen
import ir.brasalio.present.feature.browser.BoxOfferCard
import ir.brasalio.present.feature.browser.BrowserCard
import ir.brasalio.present.feature.browser.BrowserPreview
import ir.brasalio.present.feature.browser.BrowserRelayExecutor
import ir.brasalio.present.feature.browser.BrowserRelaySurface
import ir.brasalio.present.feature.browser.PhoneLocationPrompt
import ir.brasalio.present.feature.browser.rememberBrowserRelayExecutor
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** DEMO: the shell serves chat, home and tasks from [DemoSources] in place of the backend (a var: a test takes that path). */
internal var demoMode = BuildConfig.DEMO

class MainActivity : ComponentActivity() {
    /** The pending launch request (what to open, its reference), until the shell has routed it. */
    internal var launch by mutableStateOf<Pair<String, String?>?>(null)

    /** The backend client and the sign-in session, or null when the build names no backend. */
    internal val api: JsonApi? by lazy { BuildConfig.API_URL.takeIf { it.isNotEmpty() }?.let { JsonApi(it) } }
    internal val auth: AuthRepository? by lazy {
        api?.let { AuthRepository(it, KeystoreSessionStore(applicationContext, BuildConfig.API_URL)) }
    }

    /** The phone's browser that chat runs drive, while the shell is shown. */
    internal var browser by mutableStateOf<BrowserRelayExecutor?>(null)

    /** The home cache, and the home source over the backend (null when the build names no backend). */
    internal val homeCache: HomeCache by lazy { HomeCache(applicationContext) }
    internal val home: HomeSource? by lazy {
        if (demoMode) return@lazy DemoSources.home
        val auth = auth ?: return@lazy null
        val api = api ?: return@lazy null
        val apiUrl = BuildConfig.API_URL
        JsonHomeSource(
            get = { path, query -> homeLoad(this, auth, apiUrl, homeCache, api, path, query) },
            patch = HomePatch(auth, homeCache, apiUrl, this, api)::invoke,
            post = HomePost(auth, apiUrl, this, api, homeCache)::invoke,
            delete = HomeDelete(auth, apiUrl, this, api, homeCache)::invoke,
        )
    }

    /**
     * The notifications runtime over the background sources: the screens push the notify settings
     * through it, and sign-out resets it. The always-on service starts the live one.
     */
    internal val notifyRuntime: NotifyRuntime? by lazy {
        NotifyBackground.sources(this)?.let { s ->
            NotifyRuntime(
                context = this,
                home = s.home,
                tasks = s.tasks,
                getPrefs = { s.call(FetchNotifyPreferences(s.api)::invoke) },
                patchPrefs = { body -> s.call(SaveNotifyPreferences(s.api, body)::invoke) },
            )
        }
    }

    /** The tasks source over the backend, or null when the build names no backend. */
    internal val tasks: TasksSource? by lazy {
        if (demoMode) return@lazy DemoSources.tasks
        val api = api
        val auth = auth
        if (api == null || auth == null) null else JsonTasksSource(
            get = { path, query -> tasksCall(auth) { fetchTaskGet(api, path, query, it) } },
            post = { path, body -> tasksCall(auth) { fetchTaskPost(api, path, body, it) } },
        )
    }

    /** Runs a tasks call with the session's token; with no session it asks for sign-in. */
    private suspend fun <T> tasksCall(auth: AuthRepository, block: suspend (String) -> T): T {
        val access = auth.accessToken() ?: throw TasksSignInRequired()
        return authenticated(auth, BuildConfig.API_URL, access, signInRequired = { TasksSignInRequired() }, block)
    }

    /**
     * Runs [block] with [access]; when the backend rejects it (401), renews the token once through
     * [auth] and runs [block] again. With no session left it throws [signInRequired]'s error.
     */
    internal suspend fun <T> authenticated(
        auth: AuthRepository,
        apiUrl: String,
        access: String,
        signInRequired: () -> Exception = { HomeSignInRequired() },
        block: suspend (String) -> T,
    ): T {
        check(apiUrl.isNotEmpty())
        return try {
            block(access)
        } catch (failure: ApiFailure) {
            if (failure.status != 401) throw failure
            block(auth.refreshAfter(access) ?: throw signInRequired())
        }
    }

    /** The Chat tab as the shell made it, for [TabPage]. */
    internal var chat: ChatShell? = null

    /**
     * Runs one chat call with the session's access token through [authenticated]; with no session,
     * or none left after renewal, it throws [ChatSignInRequired].
     */
    private suspend fun <T> chatCall(block: suspend (String) -> T): T {
        val auth = auth ?: throw ChatSignInRequired()
        val access = auth.accessToken() ?: throw ChatSignInRequired()
        return authenticated(auth, BuildConfig.API_URL, access, signInRequired = { ChatSignInRequired() }, block)
    }

    /** The user's own agents over the backend, or null when the build names no backend. */
    internal val agents: JsonAgentsSource? by lazy {
        val api = api ?: return@lazy null
        JsonAgentsSource(
            get = { path, query -> chatCall(AgentsGetCall(api, path, query)) },
            post = { path, body -> chatCall(AgentsPostCall(api, path, body)) },
            patch = { path, body -> chatCall(AgentsPatchCall(api, path, body)) },
            remove = { path -> chatCall(AgentsDeleteCall(api, path)) },
        )
    }

    /** The chat over the backend, or null when the build names no backend. */
    internal fun chatSource(): ChatSource? {
        if (demoMode) return DemoSources.chat
        val api = api ?: return null
        return JsonChatSource(
            get = { path, query -> chatCall(ChatGetCall(api, path, query)) },
            post = { path, body -> chatCall(ChatPostCall(api, path, body)) },
            lines = { path, after, onLine -> chatCall { token -> chatEventLines(api, path, after, token, onLine) } },
            remove = { path -> chatCall { token -> chatDelete(api, path, token) } },
            upload = { path, bytes, type -> chatCall { token -> chatPostBytes(api, path, bytes, type, token) } },
            download = { path -> chatCall { token -> chatGetBytes(api, path, token) } },
        )
    }

    /** The text the backend hears in a recorded WAV. */
    internal suspend fun transcribe(wav: ByteArray): String {
        val api = api ?: throw ChatSignInRequired()
        return chatCall { token -> transcribeWav(api, wav, token) }.getString("text")
    }

    /** Voice entry for a browser card's fields: recorded here, heard by the backend. */
    internal val cardListener = CardSpeechListener(::transcribe)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) launch = launchRequest(intent)
        setContent {
            PresentTheme {
                // The first-run intro stays until its Continue records that it is done.
                var introDone by remember { mutableStateOf(permissionsIntroDone(this)) }
                if (introDone) PresentShell(this) else PermissionsIntro(onDone = { introDone = true })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        launchRequest(intent)?.let { launch = it }
    }

    private fun launchRequest(intent: Intent?): Pair<String, String?>? =
        intent?.getStringExtra(EXTRA_OPEN)?.let { it to intent.getStringExtra(EXTRA_REF)?.ifEmpty { null } }
}

/** Moves the pager to [tab]. */
internal fun goTo(scope: CoroutineScope, pager: PagerState, tab: Tab) {
    scope.launch { pager.animateScrollToPage(tab.ordinal) }
}

/** Shows [message] in the shell's snackbar. */
internal fun showNotice(scope: CoroutineScope, notices: SnackbarHostState, message: String) {
    scope.launch { notices.showSnackbar(message) }
}

/**
 * Ends listening and turns the recording into text: it lands in [draft] on the Chat tab, while
 * [voiceText] says what is going on. A recording too short, silent or failed leaves a notice.
 */
internal fun finishVoice(
    composer: ChatComposerActions,
    capture: VoiceCapture,
    transcribe: suspend (ByteArray) -> String,
    scope: CoroutineScope,
    notices: SnackbarHostState,
    voiceText: MutableState<String>,
    pager: PagerState,
    draft: MutableState<String>,
) {
    composer.stopListening()
    val wav = capture.take()
    if (wav == null) {
        voiceText.value = ""
        showNotice(scope, notices, if (capture.unavailable) "میکروفون در دسترس نیست." else "چیزی نشنیدم. یه بار دیگه بگو؟")
        return
    }
    voiceText.value = "دارم می\u200cنویسمش…"
    scope.launch {
        try {
            val text = transcribe(wav).trim()
            if (text.isEmpty()) {
                showNotice(scope, notices, "چیزی نشنیدم. یه بار دیگه بگو؟")
            } else {
                draft.value = listOf(draft.value.trim(), text).filter { it.isNotEmpty() }.joinToString(" ")
                goTo(scope, pager, Tab.Chat)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            showNotice(scope, notices, voiceError(e))
        } finally {
            voiceText.value = ""
        }
    }
}

/** Ends listening and drops the recording. */
internal fun cancelVoice(composer: ChatComposerActions, capture: VoiceCapture, voiceText: MutableState<String>) {
    composer.stopListening()
    capture.take()
    voiceText.value = ""
}

/** Opens [destination] over the tabs, closing any sheet and the keyboard. */
internal fun presentShellOpen(
    focus: FocusManager,
    sheetState: MutableState<ShellSheet?>,
    destinationState: MutableState<Destination?>,
    destination: Destination,
) {
    focus.clearFocus()
    sheetState.value = null
    destinationState.value = destination
}

/** Back closes the open sheet first, then the open destination. */
internal fun presentShellBack(
    destinationState: MutableState<Destination?>,
    sheetState: MutableState<ShellSheet?>,
) {
    if (sheetState.value != null) sheetState.value = null else destinationState.value = null
}

@Composable
private fun PresentShell(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    val pager = rememberPagerState(initialPage = Tab.Chat.ordinal) { Tab.entries.size }
    val destination = remember { mutableStateOf<Destination?>(null) }
    val sheet = remember { mutableStateOf<ShellSheet?>(null) }
    val notices = remember { SnackbarHostState() }
    val focus = LocalFocusManager.current
    val open = remember(focus) { PresentShellOpen(focus, sheet, destination) }
    val back = remember { PresentShellBack(destination, sheet) }
    // Bumped to reload the Tasks destination's list.
    val taskRefresh = remember { mutableIntStateOf(0) }
    BackHandler(enabled = destination.value != null || sheet.value != null, onBack = back)
    // The relay posts a run's claim and observation as the signed-in user.
    val post: suspend (String, JSONObject) -> JSONObject = remember(activity) {
        { path, body ->
            val auth = activity.auth ?: throw IOException("no backend")
            val access = auth.accessToken() ?: throw IOException("signed out")
            activity.authenticated(auth, BuildConfig.API_URL, access, { IOException("signed out") }, BrowserPostCall(activity.api!!, path, body))
        }
    }
    val browser = rememberBrowserRelayExecutor(post)
    // A page that needs the phone's location turned on gets the OS prompt.
    PhoneLocationPrompt()
    DisposableEffect(browser) {
        activity.browser = browser
        browser?.accountPhone = { activity.auth?.accountPhone() }
        onDispose { if (activity.browser === browser) activity.browser = null }
    }
    // The live page over the shell: shown while the agent hands the page over, hidden when that ends
    // and while a card waits for the user.
    val showBrowser = remember { mutableStateOf(false) }
    val wasHandedOver = remember { mutableStateOf(false) }
    val handedOver = browser?.takeover != null || browser?.needsResume == true
    val handoverCheck = remember(browser) { HandoverCheck(browser, wasHandedOver, showBrowser) }
    LaunchedEffect(handedOver) {
        if (handedOver) showBrowser.value = true
        handoverCheck(this)
    }
    val hideOverlayOnRequest = remember(browser) { HideOverlayOnRequest(browser, showBrowser) }
    LaunchedEffect(browser?.request) { hideOverlayOnRequest(this) }

    // The chat: its conversation over the backend, the composer's actions, draft and voice input.
    val draft = remember { mutableStateOf("") }
    val voiceText = remember { mutableStateOf("") }
    val panelVoiceRequest = remember { mutableIntStateOf(0) }
    val webViewPage = remember { mutableStateOf(false) }
    // The chat shows the relay's card and, while a run uses the browser, a preview of its page.
    val previewVisible = remember { mutableStateOf(false) }
    val composer = remember {
        lateinit var composer: ChatComposerActions
        val conversation = activity.chatSource()?.let { source ->
            ConversationState(
                source,
                scope,
                onCardVoid = { composer.cardPending = false },
                // The phone's browser carries a run's browser calls, unless its WebView can't.
                onBrowserCall = { run, exchange, operation ->
                    val relay = activity.browser
                    if (relay == null || webViewProblem(activity) != null) {
                        RefuseBrowserCall(webViewState(activity), webViewPage)(run, exchange, operation)
                    } else {
                        BrowserCallForwarder(relay)(run, exchange, operation)
                    }
                },
            )
        }
        composer = ChatComposerActions(
            send = { conversation?.send(it) ?: false },
            conversation = conversation,
            openBrowser = { open(Destination.Browser) },
            openTasks = { open(Destination.Tasks) },
            openHome = { goTo(scope, pager, Tab.Home) },
            // A page's request gets the fuller card; site-API commits and the offers, the other design;
            // an ordered delivery, its card with the cancel.
            browserCard = {
                browser?.let { executor ->
                    val showPage = { open(Destination.Browser) }
                    val asked = executor.request
                    when {
                        asked != null && asked.ref != "site_api" -> BrowserCard(asked, executor, listener = activity.cardListener, onShowPage = showPage)
                        asked == null && executor.boxWatch -> BoxOfferCard(executor, null, activity.cardListener)
                        else -> BrowserCard(executor, onShowPage = showPage, listener = activity.cardListener)
                    }
                }
            },
            browserPreview = { expanded ->
                browser?.takeIf { it.request == null && destination.value == null && !showBrowser.value }
                    ?.let { BrowserPreview(it, expanded, onVisible = { shown -> previewVisible.value = shown }) }
            },
            sendWithImage = { text, jpeg -> conversation?.send(text, jpeg) ?: false },
        )
        composer
    }
    val transcribe: suspend (ByteArray) -> String = remember { { wav -> activity.transcribe(wav) } }
    val capture = rememberVoiceCapture(composer.listening, onDecline = { composer.stopListening() })
    LaunchedEffect(capture.full) { voiceFullEffect(capture, composer, scope, notices, transcribe, voiceText, pager, draft) }
    LaunchedEffect(capture.silent) { voiceSilentEffect(capture, composer, transcribe, scope, notices, voiceText, pager, draft) }
    LaunchedEffect(capture.unavailable) { voiceUnavailableEffect(capture, composer, transcribe, scope, notices, voiceText, pager, draft) }
    LaunchedEffect(panelVoiceRequest.intValue) { panelVoiceRequestEffect(composer, panelVoiceRequest) }
    LaunchedEffect(browser?.request) { composer.cardPending = browser?.request != null }
    LaunchedEffect(composer.cardPending) { browserCardEffect(composer.cardPending, destination, sheet, scope, pager) }
    LaunchedEffect(activity.launch) {
        launchRouteEffect(activity.launch, composer, { activity.launch = null }, taskRefresh, destination, scope, pager)
    }
    // The chat loads at the start and again on coming back from a destination (e.g. after sign-in).
    LaunchedEffect(destination.value == null) { if (destination.value == null) composer.conversation?.loadInitial() }
    activity.chat = remember {
        ChatShell(
            composer,
            draft,
            voiceText,
            finishVoiceAction(composer, capture, transcribe, scope, notices, voiceText, pager, draft),
            cancelVoiceAction(composer, capture, voiceText),
            attach = { sheet.value = ShellSheet.Attachment },
            webViewPage = webViewPage,
        )
    }

    Box(Modifier.fillMaxSize().background(presentPageBrush()).safeDrawingPadding()) {
        Column(Modifier.fillMaxSize()) {
            ShellBar(pager, onTab = { goTo(scope, pager, it) }, onOpen = open, onSheet = { sheet.value = it })
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                Box(Modifier.fillMaxSize().testTag("tab-${Tab.entries[page].name}")) {
                    TabPage(activity, Tab.entries[page], openChat = { goTo(scope, pager, Tab.Chat) })
                }
            }
        }
        destination.value?.let { current ->
            Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).testTag("destination-${current.name}")) {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = back) { Text("بازگشت") }
                    Text(current.label, style = MaterialTheme.typography.titleMedium)
                }
                DestinationPage(activity, current, taskRefresh, back, showBrowser)
            }
        }
        // The Browser destination shows the page itself; otherwise the overlay, or a host kept off
        // screen so that the page lives in a window while nobody watches.
        if (browser != null && destination.value != Destination.Browser) {
            BrowserRelaySurface(browser, visible = showBrowser.value, previewVisible = previewVisible.value, onClose = { showBrowser.value = false })
        }
        SnackbarHost(notices, Modifier.align(Alignment.BottomCenter))
    }
    sheet.value?.let { current ->
        PresentSheet(onDismiss = { sheet.value = null }) {
            when (current) {
                ShellSheet.NewPanel -> NewPanelSheet { words ->
                    // The panel asked for in words goes to the agent as a chat turn; its run's
                    // panel_created brings the new panel onto Home.
                    if (composer.send("یک پنل تازه برای خانه بساز: $words")) {
                        sheet.value = null
                        goTo(scope, pager, Tab.Chat)
                    } else {
                        showNotice(scope, notices, "الان نمی‌شه؛ بعد از پاسخ دوباره امتحان کن.")
                    }
                }
                ShellSheet.Attachment -> AttachmentSheet { uri ->
                    sheet.value = null
                    scope.launch {
                        val jpeg = shrinkPhoto(activity, uri)
                        when {
                            jpeg == null -> showNotice(scope, notices, "این عکس باز نشد.")
                            composer.sendWithImage(draft.value, jpeg) -> draft.value = ""
                            else -> showNotice(scope, notices, "عکس الان فرستاده نشد؛ بعد از پاسخ دوباره بفرست.")
                        }
                    }
                }
                ShellSheet.Settings -> SettingsSheet()
            }
        }
    }
}

/** The new-panel sheet: what the panel should show, in the user's words. */
@Composable
private fun NewPanelSheet(onSend: (String) -> Unit) {
    var words by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("پنل تازه", style = MaterialTheme.typography.titleMedium)
        PresentField(words, { words = it }, "این پنل چه چیزی نشان بدهد؟", modifier = Modifier.fillMaxWidth().testTag("new-panel-words"), singleLine = false)
        PrimaryButton("بساز", { onSend(words.trim()) }, Modifier.testTag("new-panel-send"), enabled = words.isNotBlank())
    }
}

/** The settings sheet: dark theme and page style, kept in present_ui and applied at once. */
@Composable
private fun SettingsSheet() {
    val context = LocalContext.current
    val dark = rememberDarkTheme()
    val style = rememberPageStyle()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("تنظیمات", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("حالت تیره", Modifier.weight(1f))
            Switch(checked = dark, onCheckedChange = { setDarkTheme(context, it) }, modifier = Modifier.testTag("settings-dark"))
        }
        for (option in PageStyle.entries) {
            Row(
                Modifier.fillMaxWidth().selectable(selected = option == style, onClick = { setPageStyle(context, option) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = option == style, onClick = null)
                Text(option.label)
            }
        }
    }
}

/** What each tab shows. */
@Composable
private fun TabPage(activity: MainActivity, tab: Tab, openChat: () -> Unit) {
    when (tab) {
        Tab.Home -> activity.home?.let { source ->
            // A panel's artwork is drawn by the agent, asked in a chat turn.
            HomeScreen(source) { panel -> if (activity.chat?.composer?.send("برای پنل «${panel.title}» یک تصویر اختصاصی بکش") == true) openChat() }
        } ?: Placeholder(tab.label)
        Tab.Chat -> activity.chat?.let { ChatPage(it) }
        Tab.Agents -> activity.agents?.let { source ->
            AgentsPage(source) { agent -> if (activity.chat?.composer?.openAgentChat(agent.id, agent.name) == true) openChat() }
        } ?: Placeholder(tab.label)
    }
}

/** What each destination shows over the tabs. */
@Composable
private fun DestinationPage(activity: MainActivity, destination: Destination, taskRefresh: MutableIntState, onClose: () -> Unit, showBrowser: MutableState<Boolean>) {
    when (destination) {
        Destination.Account -> {
            val auth = activity.auth
            if (auth != null) {
                // The signed-in phone, read again every second so that it follows sign-in and out.
                val phoneLookup = remember(auth) { AccountPhoneCall(auth) }
                val tick = remember { mutableIntStateOf(0) }
                LaunchedEffect(Unit) { tickEverySecond(tick) }
                val phone by produceState<String?>(null, tick.intValue) { value = phoneLookup() }
                phone?.let { Text(it, Modifier.padding(horizontal = 18.dp).testTag("account-signed-in-phone")) }
            }
            // Signing out clears the home copies kept for this user.
            // Signing out also resets the browser relay and the notifications, and clears the home cache.
            AccountScreen(auth, clearHomeCache = BrowserSessionReset(activity.browser, activity, auth, activity.homeCache, showBrowser, BuildConfig.API_URL)::invoke)
        }
        Destination.Tasks -> {
            // A live task's view opens in a sheet over the list.
            var live by remember { mutableStateOf<TaskRow?>(null) }
            TasksScreen(activity.tasks, taskRefresh.intValue, onOpenLive = { live = it })
            live?.let { row -> PresentSheet(onDismiss = { live = null }) { LiveTaskDetails(activity.tasks, row.live?.runId) } }
        }
        Destination.Browser -> activity.browser?.let { BrowserRelaySurface(it, visible = true, onClose = onClose) } ?: run {
            val state = remember { webViewState(activity) }
            if (state.level == WebViewLevel.OK) Placeholder(destination.label) else Column(Modifier.padding(16.dp)) {
                Text(state.message, Modifier.testTag("browser-webview-unusable"))
                WebViewRepair(state)
            }
        }
        Destination.Notify -> NotifyScreen(onChanged = { prefs -> activity.notifyRuntime?.pushPrefs(prefs) })
        Destination.Permissions -> PermissionsScreen()
        Destination.Widget -> WidgetScreen()
    }
}

/** The tab row, with the menu of destinations and the settings sheet. */
@Composable
private fun ShellBar(pager: PagerState, onTab: (Tab) -> Unit, onOpen: (Destination) -> Unit, onSheet: (ShellSheet) -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (tab in Tab.entries) {
            val selected = pager.currentPage == tab.ordinal
            Text(
                tab.label,
                Modifier
                    .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent, RoundedCornerShape(14.dp))
                    .clickable { onTab(tab) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onBackground,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
        Box(Modifier.weight(1f))
        Box {
            TextButton(onClick = { menu = true }, modifier = Modifier.testTag("shell-menu")) { Text("☰") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                for (destination in Destination.entries) {
                    DropdownMenuItem(text = { Text(destination.label) }, onClick = { menu = false; onOpen(destination) })
                }
                DropdownMenuItem(text = { Text("پنل تازه") }, onClick = { menu = false; onSheet(ShellSheet.NewPanel) })
                DropdownMenuItem(text = { Text("تنظیمات") }, onClick = { menu = false; onSheet(ShellSheet.Settings) })
            }
        }
    }
}

/** What a tab, destination or sheet shows until its part is joined to the shell. */
@Composable
private fun Placeholder(label: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(label, style = MaterialTheme.typography.headlineSmall)
    }
}
