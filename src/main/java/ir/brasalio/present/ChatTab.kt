/*
 * The Chat tab: the conversation's sessions, its messages with their photos, the answer streaming
 * in with its stage, the status, an open question, products and the composer. Everything it does
 * goes through the shell's ChatComposerActions and the ConversationState behind them. The
 * shell's Attachment sheet picks the photo that goes with a turn.
 */
package ir.brasalio.present

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import ir.brasalio.present.core.designsystem.ComposerAction
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.feature.browser.BrowserLocation
import ir.brasalio.present.feature.chat.CartAnswer
import ir.brasalio.present.feature.chat.ChatComposerActions
import ir.brasalio.present.feature.chat.ChatMessage
import ir.brasalio.present.feature.chat.ChatQuestion
import ir.brasalio.present.feature.chat.ChatSession
import ir.brasalio.present.feature.chat.ConversationState
import ir.brasalio.present.feature.chat.ProductCarousel
import ir.brasalio.present.feature.chat.runWait
import ir.brasalio.present.feature.chat.waitLabel
import kotlinx.coroutines.delay

/** What the Chat tab gets from the shell. */
internal class ChatShell(
    val composer: ChatComposerActions,
    val draft: MutableState<String>,
    val voiceText: MutableState<String>,
    val finishVoice: () -> Unit,
    val cancelVoice: () -> Unit,
    val attach: () -> Unit,
    /** Set when the phone's WebView refused a call: the chat offers the Browser destination, which says how to mend it. */
    val webViewPage: MutableState<Boolean>,
)

/**
 * Stacks the sessions row, the thread (which takes the leftover height), the cards, an optional
 * WebView notice and the composer. With no conversation, only a spacer sits above the composer, so
 * the composer is always shown.
 */
@Composable
internal fun ChatPage(chat: ChatShell) {
    val conversation = chat.composer.conversation
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Read before the column lays out, so the cap on the cards is half of the full tab height.
        // An 800 dp tab, for example, caps the cards at 400 dp.
        val room = maxHeight
        Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            if (conversation != null) {
                Sessions(conversation)
                Thread(conversation, Modifier.weight(1f))
                // The cards scroll within at most half the page; the thread takes what they leave.
                Column(Modifier.heightIn(max = room / 2).verticalScroll(rememberScrollState())) { Cards(conversation, chat.composer) }
                if (chat.webViewPage.value) {
                    // The flag is cleared before openBrowser runs, so the notice does not come
                    // back. When openBrowser is null, the tap only hides the notice.
                    TextButton(onClick = { chat.webViewPage.value = false; chat.composer.openBrowser?.invoke() }, Modifier.testTag("chat-webview")) {
                        Text("مرورگر داخلی این گوشی کار نمی‌کند؛ راه درست‌کردنش")
                    }
                }
            } else {
                // Pushes the composer to the bottom when there is no conversation to show.
                Spacer(Modifier.weight(1f))
            }
            Composer(chat)
        }
    }
}

/** The sessions in a row: open one, start a new one, delete one and bring it back. */
@Composable
private fun Sessions(conversation: ConversationState) {
    // The last deleted session, kept for its undo row. It is set only from deleteSession's
    // callback, so the row appears only once that callback runs. A later deletion replaces it, so
    // only one session can be restored at a time.
    var deleted by remember { mutableStateOf<ChatSession?>(null) }
    LazyRow(Modifier.fillMaxWidth().testTag("chat-sessions"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        item { TextButton(onClick = conversation::newChat, Modifier.testTag("chat-new")) { Text("گفتگوی جدید") } }
        // Keyed by session id, so each row keeps its identity when sessions are added or removed.
        items(conversation.sessions, key = { it.id }) { session ->
            val open = conversation.current?.id == session.id
            Row(
                Modifier
                    .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(14.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    session.title,
                    Modifier.clickable { conversation.open(session) }.testTag("chat-session-${session.id}"),
                    fontWeight = if (open) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
                // The primary session gets no delete mark.
                if (!session.primary) {
                    Text(
                        " ×",
                        Modifier.clickable { conversation.deleteSession(session) { deleted = session } }
                            .testTag("chat-session-delete-${session.id}"),
                    )
                }
            }
        }
        // The more button is offered only while sessionsBefore is non-null.
        if (conversation.sessionsBefore != null) {
            item { TextButton(onClick = conversation::moreSessions, Modifier.testTag("chat-more-sessions")) { Text("بیشتر") } }
        }
    }
    deleted?.let { gone ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("«${gone.title}» حذف شد.", Modifier.weight(1f))
            // Clearing deleted after restoring hides the undo row.
            TextButton(onClick = { conversation.restoreSession(gone); deleted = null }, Modifier.testTag("chat-restore")) { Text("برگرداندن") }
        }
    }
}

/** The messages, older pages first on demand, then the answer streaming in and its stage. */
@Composable
private fun Thread(conversation: ConversationState, modifier: Modifier) {
    val list = rememberLazyListState()
    LazyColumn(modifier.fillMaxWidth().testTag("chat-thread"), list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The older-messages button is the first item whenever historyBefore is non-null.
        if (conversation.historyBefore != null) {
            item { TextButton(onClick = conversation::loadOlder, Modifier.testTag("chat-older")) { Text("پیام‌های قدیمی‌تر") } }
        }
        items(conversation.messages, key = { it.id }) { Bubble(conversation, it) }
        // The streaming text is its own item after the stored messages, and the stage item comes
        // after it while a run is active.
        if (conversation.partial.isNotEmpty()) {
            item { Text(conversation.partial, Modifier.testTag("chat-partial")) }
        }
        if (conversation.running) {
            item { Stage(conversation) }
        }
    }
    // Reruns when a message is added, when the partial text changes or when a run starts or stops,
    // so the thread follows the newest content.
    LaunchedEffect(conversation.messages.size, conversation.partial, conversation.running) {
        // The last item, counted from what the list shows rather than from its last layout, which may lag.
        val count = listOf(conversation.historyBefore != null, conversation.partial.isNotEmpty(), conversation.running).count { it } +
            conversation.messages.size
        // With historyBefore set, 5 messages, non-empty partial text and a running conversation,
        // count is 1+1+1+5 = 8, so the list scrolls to index 7, the stage. The check keeps an
        // empty thread from asking for index -1.
        if (count > 0) list.scrollToItem(count - 1)
    }
}

@Composable
private fun Bubble(conversation: ConversationState, message: ChatMessage) {
    // Only role "user" counts as the user's own message and gets a primary tint at 10% alpha.
    // Every other role uses surfaceContainer.
    val mine = message.role == "user"
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                if (mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surfaceContainer,
                RoundedCornerShape(16.dp),
            )
            .padding(10.dp)
            .testTag("chat-message-${message.id}"),
    ) {
        // Keyed on the image id, so each id is requested once per bubble composition. The picture
        // appears only after conversation.images holds that id, and until then only the text
        // shows.
        message.imageId?.let { id ->
            LaunchedEffect(id) { conversation.loadImage(id) }
            conversation.images[id]?.let {
                Image(it, contentDescription = "عکس", modifier = Modifier.size(160.dp).testTag("chat-image-$id"))
            }
        }
        if (message.text.isNotEmpty()) Text(message.text)
    }
}

/** Who the live run waits on, with the seconds since its last progress. */
@Composable
private fun Stage(conversation: ConversationState) {
    // The counter restarts at 0 each time stageSeq changes, then adds one every second. It stops
    // when the stage item leaves composition.
    var seconds by remember { mutableLongStateOf(0L) }
    LaunchedEffect(conversation.stageSeq) {
        seconds = 0L
        while (true) {
            delay(1000)
            seconds += 1
        }
    }
    // Whether a question or a handoff is open is folded into one flag for runWait, and waitLabel
    // then formats the result with the elapsed seconds.
    val wait = runWait(conversation.stage, conversation.questionPending || conversation.handoffOpen)
    Text(waitLabel(wait, seconds), Modifier.testTag("chat-stage"), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** What sits between the thread and the composer: status, the browser's preview and card, question, created panel, products. */
@Composable
private fun Cards(conversation: ConversationState, composer: ChatComposerActions) {
    if (conversation.status.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(conversation.status, Modifier.weight(1f).testTag("chat-status"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Retry and stop are shown only inside the status row, so they appear only while there
            // is status text.
            if (conversation.retryable) {
                TextButton(onClick = conversation::retry, Modifier.testTag("chat-retry")) { Text("دوباره") }
            }
            if (conversation.recoveredBrowserRun != null) {
                TextButton(onClick = conversation::stopRecoveredBrowser) { Text("توقف") }
            }
        }
    }
    // Both the button and the preview are optional shell callbacks and render only while a browser
    // run is active. The preview is invoked with false.
    if (conversation.browserActive) {
        composer.openBrowser?.let { TextButton(onClick = it, Modifier.testTag("chat-browser")) { Text("مرورگر") } }
        composer.browserPreview?.invoke(false)
    }
    // A page of the run asked for the phone's location, which isn't open to it yet.
    if (BrowserLocation.accessRequested) BrowserLocationAccessCard()
    // The browser card is drawn whenever the shell supplies one, whether or not a browser run is
    // active.
    composer.browserCard?.invoke()
    conversation.question?.let { Question(conversation, it) }
    conversation.createdPanel?.let { panel ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("پنل «${panel.title}» ساخته شد.", Modifier.weight(1f).testTag("chat-panel"))
            composer.openHome?.let { TextButton(onClick = it) { Text("خانه") } }
        }
    }
    // Closing is keyed on the products value, so a new set of products reopens the carousel. A
    // pick is sent through composer.send like a typed message.
    conversation.products?.let { shown ->
        var closed by remember(shown) { mutableStateOf(false) }
        if (!closed) ProductCarousel(shown, onClose = { closed = true }, onPick = { composer.send(it) })
    }
}

/** A question of the run: one choice, several, or a cart of quantities. */
@Composable
private fun Question(conversation: ConversationState, question: ChatQuestion) {
    // Both picks and counts are keyed on the question, so a new question starts them fresh.
    var picked by remember(question) { mutableStateOf(emptyList<String>()) }
    // Each choice starts at its entry in quantities, or at 1 when it has none. For example,
    // choices a and b with quantities {a: 3} start as {a: 3, b: 1}.
    var counts by remember(question) { mutableStateOf(question.choices.associate { it.first to (question.quantities[it.first] ?: 1) }) }
    PanelCard(Modifier.fillMaxWidth().testTag("chat-question"), padding = PaddingValues(12.dp)) {
        Text(question.prompt, fontWeight = FontWeight.Bold)
        for ((id, label) in question.choices) {
            val price = question.products[id]?.price.orEmpty()
            val line = if (price.isEmpty()) label else "$label · $price"
            // A cart question takes precedence over pick, and a single-choice question answers on
            // the first tap without a send button.
            when {
                question.cart -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(line, Modifier.weight(1f))
                    // The minus button stops at 0 and the plus button below stops at 20, so each
                    // count stays within 0..20.
                    TextButton(onClick = { counts = counts + (id to ((counts[id] ?: 0) - 1).coerceAtLeast(0)) }) { Text("−") }
                    Text("${counts[id] ?: 0}", Modifier.testTag("chat-cart-$id"))
                    TextButton(onClick = { counts = counts + (id to ((counts[id] ?: 0) + 1).coerceAtMost(20)) }, Modifier.testTag("chat-cart-add-$id")) { Text("+") }
                }
                question.pick > 1 -> Text(
                    (if (id in picked) "☑ " else "☐ ") + line,
                    Modifier.fillMaxWidth().clickable {
                        // Tapping a picked id removes it. A new id is appended, and takeLast keeps
                        // only the newest pick ids: with pick 2 and [a, b] picked, tapping c
                        // leaves [b, c].
                        picked = if (id in picked) picked - id else (picked + id).takeLast(question.pick)
                    }.padding(vertical = 6.dp).testTag("chat-choice-$id"),
                )
                else -> SecondaryButton(line, { conversation.answer(id) }, Modifier.fillMaxWidth().testTag("chat-choice-$id"))
            }
        }
        if (question.cart) {
            // The counts are sent in full, including choices left at 0, together with an empty
            // list and an empty string.
            PrimaryButton("ثبت سبد", { conversation.answerCart(CartAnswer(counts, emptyList(), "")) }, Modifier.fillMaxWidth().testTag("chat-cart-send"))
        } else if (question.pick > 1) {
            // Disabled until at least one choice is picked.
            PrimaryButton("ارسال", { conversation.answer(picked) }, Modifier.fillMaxWidth().testTag("chat-choices-send"), enabled = picked.isNotEmpty())
        }
    }
}

/** The draft, the photo button and one action button that follows [ComposerAction]. */
@Composable
private fun Composer(chat: ChatShell) {
    val composer = chat.composer
    // Delegates to the shell's state, so the shell sees each edit and can set the draft itself.
    var draft by chat.draft
    // Order decides the button. Listening wins, then any non-blank draft, then a running
    // conversation, then the mic. Typing during a run therefore turns Stop into Send.
    val action = when {
        composer.listening -> ComposerAction.StopListening
        draft.isNotBlank() -> ComposerAction.Send
        composer.running -> ComposerAction.StopRun
        else -> ComposerAction.Mic
    }
    // The voice row stays after listening ends as long as voiceText is non-empty, and the
    // placeholder shows while it is still empty.
    if (composer.listening || chat.voiceText.value.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(chat.voiceText.value.ifEmpty { "دارم گوش می\u200cدم…" }, Modifier.weight(1f).testTag("chat-voice"))
            if (composer.listening) TextButton(onClick = chat.cancelVoice, Modifier.testTag("chat-voice-cancel")) { Text("لغو") }
        }
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = chat.attach, Modifier.testTag("chat-attach")) { Text("عکس") }
        OutlinedTextField(draft, { draft = it }, Modifier.weight(1f).testTag("chat-input"), placeholder = { Text("پیام…") })
        TextButton(
            onClick = {
                when (action) {
                    ComposerAction.StopListening -> chat.finishVoice()
                    // The draft is cleared only when send reports true, so a refused message keeps
                    // its text.
                    ComposerAction.Send -> if (composer.send(draft)) draft = ""
                    ComposerAction.StopRun -> composer.stop()
                    ComposerAction.Mic -> composer.listen()
                }
            },
            Modifier.testTag("chat-action"),
        ) {
            Text(
                when (action) {
                    ComposerAction.StopListening -> "پایان"
                    ComposerAction.Send -> "ارسال"
                    ComposerAction.StopRun -> "توقف"
                    ComposerAction.Mic -> "صدا"
                },
            )
        }
    }
}

/** The content Uri of [cameraFile], shared with the camera app. */
private fun cameraUri(context: Context): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.photos", cameraFile(context))

/** The shell's Attachment sheet: a photo from the camera or the gallery goes to [onPhoto]. */
@Composable
internal fun AttachmentSheet(onPhoto: (Uri) -> Unit) {
    val context = LocalContext.current
    // TakePicture reports only whether it saved to the Uri it was launched with. On success, that
    // Uri is rebuilt from cameraFile and passed to onPhoto.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) onPhoto(cameraUri(context))
    }
    // GetContent yields null when the user backs out, and only a chosen Uri reaches onPhoto.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(onPhoto) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("عکس برای گفتگو", style = MaterialTheme.typography.titleMedium)
        // The camera writes into cameraFile through the FileProvider Uri, which is the same
        // location the result callback reads back.
        PrimaryButton("گرفتن عکس", { camera.launch(cameraUri(context)) }, Modifier.fillMaxWidth().testTag("attach-camera"))
        SecondaryButton("انتخاب از گالری", { gallery.launch("image/*") }, Modifier.fillMaxWidth().testTag("attach-gallery"))
    }
}
