/*
 * Holds the Compose-observable state of one chat screen and drives it through a ChatSource:
 * listing and paging sessions, loading history, sending turns and following a run's event stream.
 * Mutating calls launch coroutines on the given scope and are gated by the shared busy flag, so
 * opening a chat, fetching history, executing a turn and stopping a recovered browser run never
 * overlap. A send goes through execute, which resolves or creates the session, submits the turn
 * and routes events from follow into messages, partial, status and the question, browser and card
 * flags. The finally blocks of execute and fetchHistory reset that per-run state. Questions are
 * answered through answer or answerCart while a run waits, and the two callbacks let the host
 * react to card changes and run phone-browser legs.
 */
package ir.brasalio.present.feature.chat

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.ErrorCodes
import ir.brasalio.present.core.network.PhoneBrowserUnavailable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * onCardVoid is invoked synchronously, on the calling thread or coroutine, with the reason a card
 * goes away: from note, stop and follow's event handling. Its default does nothing.
 */
class ConversationState(
  internal val source: ChatSource,
  private val scope: CoroutineScope,
  private val onCardVoid: (CardVoid) -> Unit = {},
  /**
   * Runs one phone-browser leg of a run; null when this build has no phone browser.
   */
  private val onBrowserCall: (
    suspend (runId: Long, exchange: UUID, operation: String) -> Unit
  )? = null,
) {
  /** The phone browser is in use by the current run. */
  var browserActive by mutableStateOf(false)
    private set

  /** The current run opened pages in the phone browser. */
  var pageUsed by mutableStateOf(false)
    private set

  /** The current run called a site API through the phone browser. */
  var apiUsed by mutableStateOf(false)
    private set

  // Insertions always prepend and then apply distinctBy on id, so the newest copy of a session
  // wins and takes the front position.
  var sessions by mutableStateOf<List<ChatSession>>(emptyList())
    private set
  // Cursor for the next older page of sessions; null means the last page was reached, and
  // moreSessions then does nothing.
  var sessionsBefore by mutableStateOf<Long?>(null)
    private set
  var messages by mutableStateOf<List<ChatMessage>>(emptyList())
    private set
  // Cursor for older messages of the open chat; loadOlder passes it to fetchHistory, and null
  // means the oldest page is loaded.
  var historyBefore by mutableStateOf<Long?>(null)
    private set
  var current by mutableStateOf<ChatSession?>(null)
    private set
  // Shared guard: open, newChat, send, retry and fetchHistory refuse to start while it is true.
  var busy by mutableStateOf(false)
    private set

  /** True while a run of this connection is being followed; a recovered browser run doesn't count. */
  val running: Boolean get() = busy && runId != null && recoveredBrowserRun == null
  // Delta text of the answer being streamed; cleared when a followed run starts and again when it
  // ends.
  var partial by mutableStateOf("")
    private set
  // Set once a run is submitted or found active; stop and the note path of send act only while it
  // is non-null.
  var runId by mutableStateOf<Long?>(null)
    private set
  var status by mutableStateOf("")
    internal set
  // Set only by execute's failure branches; retry needs it together with a kept pending turn.
  var retryable by mutableStateOf(false)
    private set

  /**
   * Id of a phone-browser run from an earlier connection that is being followed;
   * [stopRecoveredBrowser] cancels it.
   */
  var recoveredBrowserRun by mutableStateOf<Long?>(null)
    private set

  /** A task of the current run is waiting on the user. */
  var questionPending by mutableStateOf(false)
    internal set

  /** The pending question card content, when one exists in this exact chat. */
  var question by mutableStateOf<ChatQuestion?>(null)
    internal set

  /** The panel the run created, if any; cleared by the next send. */
  var createdPanel by mutableStateOf<CreatedPanel?>(null)
    private set

  /** Products the run found, shown outside the transcript; null when there are none. */
  var products by mutableStateOf<ChatEvent.Products?>(null)
    private set

  /** Set by [newChat]: the next send creates a new session instead of using the primary one. */
  private var newSessionRequested = false

  /** Choices the user picked while answering questions of the current run; cleared when it ends. */
  val picks = mutableStateListOf<Pick>()

  /** The stage for the live progress card; Site while a phone-browser leg runs. */
  var stage by mutableStateOf(RunWait.Thinking)
    private set

  /** A handoff or pay leg is waiting on the user. */
  var handoffOpen by mutableStateOf(false)
    private set

  /** A pay leg is waiting on the user. */
  var paymentOpen by mutableStateOf(false)
    private set

  /** Counts Stage, BrowserCall and Delta events; changes whenever the run shows progress. */
  var stageSeq by mutableStateOf(0)
    private set

  /** Decoded chat images by id, held in memory only. */
  val images = mutableStateMapOf<Long, ImageBitmap>()
  // Ids whose fetch is in flight; add returns false for an id already present, so overlapping
  // loadImage calls fetch it once.
  private val loading = HashSet<Long>()

  /** Fetches and decodes one image once; repeat calls while it is loaded or loading return at once. */
  suspend fun loadImage(id: Long) {
    // The images check skips ids already decoded; the loading check skips ids currently being
    // fetched.
    if (id in images || !loading.add(id)) return
    try {
      images[id] = decodeJpeg(source.image(id))
    } catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation is not swallowed by the generic Exception branch
      // below.
      throw e
    } catch (_: Exception) {
      // A failed fetch leaves the bubble without its image.
    } finally {
      // Removed in finally so that a failed fetch can be tried again by a later call.
      loading.remove(id)
    }
  }

  // The turn not yet completed. It is kept after a failure so that retry resubmits with the same
  // client UUID and reuses any uploaded image id and returned run.
  private var pending: Pending? = null
  // Overlapping loadSessions calls are dropped, not queued, while one is in flight.
  private var listing = false

  suspend fun loadSessions(before: Long? = null) {
    if (listing) return
    listing = true
    try {
      val page = source.sessions(before)
      // A first page replaces the list; later pages are appended and deduplicated. Example:
      // sessions [5, 4] plus page [4, 3] gives [5, 4, 3].
      sessions = if (before == null) page.rows else (sessions + page.rows).distinctBy { it.id }
      sessionsBefore = page.nextBefore
    } catch (e: CancellationException) {
      throw e
    } catch (e: ChatSignInRequired) {
      // Errors are shown only when no run is busy, so they don't overwrite the status of a live
      // run.
      if (!busy) status = requestFailure("برای دیدن گفتگوها وارد حساب شوید.", e)
    } catch (e: Exception) {
      if (!busy) status = requestFailure("دریافت فهرست گفتگوها ممکن نشد.", e)
    } finally {
      listing = false
    }
  }

  // Loads the first session page, then opens the primary chat only if nothing else was chosen.
  suspend fun loadInitial() {
    loadSessions()
    // Skips the primary lookup when a chat is open, a new chat was requested or a run holds busy.
    if (current != null || newSessionRequested || busy) return
    try {
      val primary = source.primary()
      sessions = (listOf(primary) + sessions).distinctBy { it.id }
      // Checked again because the user may have opened another chat or started a new one while
      // primary() was suspended.
      if (current == null && !newSessionRequested && !busy) open(primary)
    } catch (e: CancellationException) {
      throw e
    } catch (e: ChatSignInRequired) {
      if (!busy) status = requestFailure("برای دیدن گفتگوی اصلی وارد حساب شوید.", e)
    } catch (e: Exception) {
      if (!busy) status = requestFailure("دریافت گفتگوی اصلی ممکن نشد.", e)
    }
  }

  fun moreSessions() {
    // Does nothing once the last page was loaded, because the cursor is then null.
    sessionsBefore?.let { scope.launch { loadSessions(it) } }
  }

  fun deleteSession(session: ChatSession, onDeleted: () -> Unit) {
    // && binds tighter than ||, so this returns for the primary session, or for the open chat
    // while a run is busy.
    if (session.primary || busy && current?.id == session.id) return
    scope.launch {
      try {
        source.delete(session.id)
        sessions = sessions.filterNot { it.id == session.id }
        if (current?.id == session.id) {
          // newChat sets newSessionRequested, which the next line clears so the primary chat can
          // be loaded again.
          newChat()
          // Cleared so loadInitial falls back to the primary chat, unless another chat was
          // opened meanwhile.
          newSessionRequested = false
          loadInitial()
        }
        // Runs only after the server delete succeeded, and after any fallback load of the primary
        // chat.
        onDeleted()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        status = requestFailure("حذف گفتگو انجام نشد.", e)
      }
    }
  }

  fun restoreSession(session: ChatSession) {
    scope.launch {
      try {
        val restored = source.restore(session.id)
        // The restored session is prepended, replacing any older copy with the same id.
        sessions = (listOf(restored) + sessions).distinctBy { it.id }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        status = requestFailure("برگرداندن گفتگو انجام نشد.", e)
      }
    }
  }

  // Clears transcript and per-run display state but leaves browser flags, picks, stage and the
  // card flags, which the finally blocks of execute and fetchHistory reset.
  fun newChat() {
    if (busy) return
    pending = null
    recoveredBrowserRun = null
    runId = null
    retryable = false
    current = null
    historyBefore = null
    messages = emptyList()
    partial = ""
    questionPending = false
    question = null
    createdPanel = null
    products = null
    status = ""
    // The next send creates a new session instead of using the primary one.
    newSessionRequested = true
  }

  /**
   * Creates a chat with the given agent, titled [name], and opens it. Returns false while busy.
   */
  fun openAgent(agentId: Long, name: String): Boolean {
    if (busy) return false
    scope.launch {
      try {
        // The session is created on the server first and only then added to the list and opened.
        val session = source.create(name, agentId)
        sessions = (listOf(session) + sessions).distinctBy { it.id }
        open(session)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        status = requestFailure("گفتگو با این ایجنت باز نشد.", e)
      }
    }
    // True means the request was launched, not that it succeeded; a failure shows only in status.
    return true
  }

  // newChat clears the screen and sets newSessionRequested; it is reset right after because a
  // specific session is now chosen.
  fun open(session: ChatSession) {
    if (busy) return
    newChat()
    current = session
    newSessionRequested = false
    fetchHistory(session.id, before = null)
  }

  fun reopen(sessionId: Long) {
    if (busy) return
    // Falls back to the listed session, then to the open one, then to a local session marked
    // primary with a fixed title.
    val session = sessions.firstOrNull { it.id == sessionId }
      ?: current?.takeIf { it.id == sessionId }
      ?: ChatSession(sessionId, "گفتگوی اصلی", primary = true)
    open(session)
  }

  fun loadOlder() {
    val session = current ?: return
    // Returns without work when there is no open chat or the oldest page is already loaded.
    historyBefore?.let { fetchHistory(session.id, it) }
  }

  // Holds busy for the whole load and any follow of a run still active, so sends and other opens
  // are refused until it ends.
  private fun fetchHistory(sessionId: Long, before: Long?) {
    if (busy) return
    busy = true
    scope.launch {
      val browserLimit =
        "پیگیری مرورگر قطع شد؛ می‌توانید اجرای قبلی را متوقف کنید."
      try {
        val page = source.history(sessionId, before)
        // Older pages are prepended, since they hold earlier messages; distinctBy drops rows
        // already shown.
        messages = if (before == null) page.rows else (page.rows + messages).distinctBy { it.id }
        historyBefore = page.nextBefore
        status = ""
        // Only the newest page checks for a run still in progress.
        if (before == null) {
          val active = source.activeRun(sessionId)
          when {
            // A browser run from an earlier connection: resume it on the phone when possible,
            // otherwise only watch it.
            active?.browser == true -> {
              recoveredBrowserRun = active.id
              runId = active.id
              // Resuming on the phone needs both a server cursor and a browser callback; otherwise
              // the run is only watched.
              val phoneCanResume = active.recoveryCursor != null && onBrowserCall != null
              if (phoneCanResume) {
                browserActive = true
                pageUsed = true
              }
              status = "در حال پیگیری اجرای قبلی مرورگر…"
              try {
                // The cursor and its pending exchange are passed only when resuming; monitorOnly
                // makes BrowserCall events report without driving the browser.
                follow(active.id, monitorOnly = !phoneCanResume, recoveryCursor = if (phoneCanResume) active.recoveryCursor else null, recoveryPending = if (phoneCanResume) active.recoveryPending else null)
                // Cleared only when follow returns normally. After an exception it stays set, so
                // the catch picks browserLimit, send stays refused and stopRecoveredBrowser can
                // still cancel the run.
                recoveredBrowserRun = null
              } finally {
                partial = ""
                runId = null
              }
            }
            active != null -> {
              runId = active.id
              status = "در حال پیگیری پاسخ قبلی…"
              try {
                follow(active.id)
              } finally {
                partial = ""
                runId = null
              }
            }
          }
        }
      } catch (e: TimeoutCancellationException) {
        // Caught before CancellationException because TimeoutCancellationException is a subclass
        // of it; in the other order the timeout would be rethrown.
        status = requestFailure(
          if (recoveredBrowserRun == null) "پیگیری پاسخ قبلی طول کشید؛ گفتگو را دوباره باز کنید." else browserLimit,
          e,
        )
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        status = requestFailure(if (recoveredBrowserRun == null) "دریافت پیام‌ها ممکن نشد." else browserLimit, e)
      } finally {
        busy = false
        questionPending = false
        question = null
        // The browser and card state of a run it followed goes with it, as in execute.
        browserActive = false
        pageUsed = false
        apiUsed = false
        picks.clear()
        handoffOpen = false
        paymentOpen = false
        stage = RunWait.Thinking
      }
    }
  }

  // Returns true when the text went to a live run as a note or answer, or a new turn started;
  // false when it was refused.
  fun send(text: String, jpeg: ByteArray? = null): Boolean {
    val body = text.trim()
    // While a run of this connection is live, text goes to it as a note instead of a new turn.
    val activeRun = runId
    // The note path needs a live run of this connection, no image and trimmed text of 1 to 4000
    // characters.
    if (running && activeRun != null && jpeg == null && body.isNotEmpty() && body.length <= 4_000) {
      // Typed text that matches a choice of the open question answers it.
      question?.let { open ->
        matchChoice(body, open.choices)?.let { choice ->
          answer(choice)
          return true
        }
      }
      note(activeRun, body)
      return true
    }
    // Refused while busy, while a recovered browser run is watched, for empty input without an
    // image, or for text over 4000 characters.
    if (busy || (recoveredBrowserRun != null) || (body.isEmpty() && jpeg == null) || body.length > 4000) {
      return false
    }
    // A new turn clears the last created-panel card.
    createdPanel = null
    // A new client UUID per turn; retry reuses this same Pending, so a resubmission carries the
    // same UUID.
    val fresh = Pending(UUID.randomUUID(), body, jpeg)
    pending = fresh
    execute(fresh)
    return true
  }

  /** Delivers text to a live run; the bubble appears once the server returns its message id. */
  private fun note(run: Long, text: String) {
    // The card callback fires before delivery, whatever the outcome.
    onCardVoid(CardVoid.Note)
    // The open chat's id, compared later so that a resend never lands in a different chat.
    val openChatId = current?.id
    scope.launch {
      try {
        val id = source.note(run, text)
        // Skipped when a message with that id is already in the transcript.
        if (messages.none { it.id == id }) messages = messages + ChatMessage(id, "user", text)
      } catch (e: CancellationException) {
        throw e
      } catch (e: ApiFailure) {
        if (e.code != "RUN_NOT_ACTIVE") {
          onCardVoid(CardVoid.NoteFailed)
          status = requestFailure("پیامت به کار در حال انجام نرسید.", e)
          return@launch
        }
        // The run ended before the note arrived: wait until it is done, then send the same
        // text as a new turn.
        snapshotFlow { busy }.first { !it }
        // Skip it if another chat was opened in the meantime.
        if (current?.id != openChatId || !send(text)) {
          status = "پیامت به کار در حال انجام نرسید؛ دوباره بفرست."
        }
      } catch (e: Exception) {
        onCardVoid(CardVoid.NoteFailed)
        status = requestFailure("پیامت به کار در حال انجام نرسید.", e)
      }
    }
  }

  fun retry() {
    val pending = pending
    // Resubmits only after a failed execute that left the turn pending, and never while busy.
    if (!busy && retryable && pending != null) execute(pending)
  }

  // Example: the first submit fails with VALIDATION_FAILED, activeRun returns run 7, run 7 is
  // cancelled and the turn is submitted a second time; a second failure propagates.
  private suspend fun submitFresh(session: ChatSession, pending: Pending): ChatRun = try {
    submitTurn(pending, session)
  } catch (e: ApiFailure) {
    // VALIDATION_FAILED may mean the chat still has an active run: cancel that run and submit
    // the same turn once more. Other failures, or no active run, are rethrown.
    if (e.code != "VALIDATION_FAILED") throw e
    val active = source.activeRun(session.id) ?: throw e
    source.cancel(active.id)
    submitTurn(pending, session)
  }

  private suspend fun submitTurn(pending: Pending, session: ChatSession): ChatRun {
    val jpeg = pending.jpeg
    if (jpeg == null) return source.submit(session.id, pending.client, pending.text)
    // The image is uploaded at most once per Pending; a retry reuses the stored imageId.
    val imageId = pending.imageId ?: source.uploadImage(jpeg).also { pending.imageId = it }
    return source.submitWithImage(session.id, pending.client, pending.text, imageId)
  }

  // Sets busy before launching so that a second send is refused immediately, not after the
  // coroutine starts.
  private fun execute(pending: Pending) {
    busy = true
    retryable = false
    status = "در حال دریافت پاسخ…"
    partial = ""
    scope.launch {
      try {
        // Uses the open chat, else creates a new session or fetches the primary one; the resolved
        // session then becomes current and is prepended to the list.
        val session = current ?: (if (newSessionRequested) {
          source.create("گفتگوی جدید")
        } else {
          source.primary()
        }).also { created ->
          current = created
          newSessionRequested = false
          sessions = (listOf(created) + sessions).distinctBy { it.id }
        }
        val jpeg = pending.jpeg
        // Cached on Pending, so a retry after the submit succeeded but following failed follows
        // the same run instead of submitting again.
        val run = pending.run ?: submitFresh(session, pending).also { pending.run = it }
        runId = run.id
        // A retry after an already-returned send must not duplicate the local bubble.
        if (messages.none { it.id == run.userMessageId }) {
          // The local JPEG is decoded into images under the server id so the bubble shows it
          // without a fetch; runCatching ignores a decode failure.
          pending.imageId?.let { id -> jpeg?.let { runCatching { images[id] = decodeJpeg(it) } } }
          messages = messages + ChatMessage(run.userMessageId, "user", pending.text, pending.imageId)
        }
        follow(run.id)
        // Reloads the first session page after a run in a non-primary chat.
        if (!session.primary) loadSessions()
        // Cleared only on success, so retry can act only after a failure.
        this@ConversationState.pending = null
      } catch (e: TimeoutCancellationException) {
        status = requestFailure("دریافت پاسخ طول کشید.", e)
        retryable = true
      } catch (e: CancellationException) {
        throw e
      } catch (e: ChatSignInRequired) {
        status = requestFailure("برای ارسال پیام وارد حساب شوید.", e)
        retryable = true
      } catch (e: Exception) {
        status = requestFailure("ارتباط با گفتگو قطع شد.", e)
        retryable = true
      } finally {
        // Every per-run flag is reset here, on success, failure or cancellation alike.
        partial = ""
        runId = null
        busy = false
        browserActive = false
        pageUsed = false
        apiUsed = false
        picks.clear()
        questionPending = false
        question = null
        handoffOpen = false
        paymentOpen = false
        stage = RunWait.Thinking
      }
    }
  }

  /**
   * [monitorOnly] only watches a recovered browser run: a BrowserCall shows a notice instead of
   * driving the phone browser. A non-null [recoveryCursor] resumes a recovered browser run from
   * that point.
   */
  private suspend fun follow(
    id: Long,
    monitorOnly: Boolean = false,
    recoveryCursor: Long? = null,
    recoveryPending: UUID? = null,
  ) {
    // Handles one stream event; passed to either follow variant below. Each call suspends until
    // its handling, including a browser leg, returns.
    val collect: suspend (ChatEvent) -> Unit = collect@{ event ->
      // Every event closes the handoff and payment cards; a BrowserCall reopens them.
      handoffOpen = false
      paymentOpen = false
      // These events show the run moved on, so an open question is stale.
      if (event is ChatEvent.Stage || event is ChatEvent.BrowserCall || event is ChatEvent.Delta) {
        questionPending = false
        question = null
        stageSeq += 1
      }
      when (event) {
        is ChatEvent.Delta -> {
          partial += event.text
          stage = RunWait.Thinking
        }

        is ChatEvent.Stage -> stage = RunWait.Thinking

        is ChatEvent.Done -> {
          // Skipped when the message is already shown, for example after a retry of the same run.
          if (messages.none { it.id == event.messageId }) {
            messages = messages + ChatMessage(event.messageId, "assistant", event.text)
          }
          status = ""
          onCardVoid(CardVoid.Finished)
        }

        is ChatEvent.Failed -> {
          onCardVoid(CardVoid.RunEnded)
          // A failure that still saved text with an id is shown as an assistant message; otherwise
          // failureMessage maps the code to a status.
          if (event.text.isNotEmpty() && event.messageId != null) {
            if (messages.none { it.id == event.messageId }) {
              messages = messages + ChatMessage(event.messageId, "assistant", event.text)
            }
            status = ""
          } else {
            status = failureMessage(event.code)
          }
        }

        // The server asked to drop a card; this is passed on as the Server reason.
        ChatEvent.CardVoid -> onCardVoid(CardVoid.Server)

        is ChatEvent.BrowserCall -> {
          // A watched run reports only; this connection never starts its browser leg.
          if (monitorOnly) {
            status = "در حال پیگیری اجرای قبلی مرورگر؛ می‌توانید آن را متوقف کنید."
            return@collect
          }
          val start = onBrowserCall
          if (start == null) {
            // A build without the browser callback reports the leg as unavailable with an error
            // code.
            status = ErrorCodes.withCode("مرورگر گوشی در این نسخه در دسترس نیست.", 308)
            return@collect
          }
          browserActive = true
          // A site_api leg calls the site's API instead of opening pages.
          pageUsed = event.operation != "site_api"
          if (event.operation == "site_api") apiUsed = true
          stage = RunWait.Site
          // The handoff card opens for both handoff and pay; the payment card opens only for pay.
          handoffOpen = event.operation in setOf("handoff", "pay")
          paymentOpen = event.operation == "pay"
          // Name the phase the browser leg is in.
          status = when (event.operation) {
            "signin" -> "برای ورود به حساب، کارت زیر را پر کنید."
            "pay" -> "برای ادامه خرید و ثبت مشخصات، صفحهٔ پرداخت را باز کنید. اطلاعات پرداخت را فقط در همان صفحه وارد کنید."
            // Name the site being contacted.
            "site_api" -> "Cupi داره با ${when (event.site) {
              "snapp" -> "اسنپ"
              "tapsi" -> "تپسی"
              "snappbox" -> "اسنپ‌باکس"
              "tapsibox" -> "تپسی‌باکس"
              "market" -> "اسنپ‌مارکت"
              else -> "سایت"
            }} هماهنگ می‌کنه…"
            "handoff" -> "Cupi منتظر شماست: این مرحله را در نمای زنده انجام دهید و «تحویل به Cupi» را بزنید."
            else -> "Cupi در حال کار با مرورگر…"
          }
          try {
            // The event handler suspends here until the phone leg returns.
            start(id, event.exchangeId, event.operation)
          } catch (e: ApiFailure) {
            // A 400..409 answer ends this browser leg quietly; other failures propagate.
            if (e.status !in 400..409) throw e
            browserActive = false
            pageUsed = false
          } catch (e: PhoneBrowserUnavailable) {
            browserActive = false
            pageUsed = false
            // Shows the exception's own message and code, with an empty message when it has none.
            status = ErrorCodes.withCode(e.message.orEmpty(), e.code)
          }
        }

        is ChatEvent.TaskQuestion -> {
          // A null question means its card isn't in this chat, so status sends the user to the
          // tasks page instead.
          questionPending = true
          question = event.question
          status = if (event.question == null) "برای ادامه، به صفحهٔ تسک‌ها بروید و پاسخ دهید." else ""
        }

        is ChatEvent.PanelCreated -> createdPanel = event.panel

        is ChatEvent.Products -> products =
          event.takeIf { it.products.isNotEmpty() }

        is ChatEvent.Cancelled -> {
          // The card callback fires whether or not partial text was saved.
          onCardVoid(CardVoid.RunEnded)
          // A saved partial answer stays in the transcript.
          event.messageId?.takeIf { event.text.isNotEmpty() }?.let {
            if (messages.none { message -> message.id == it }) {
              messages = messages + ChatMessage(it, "assistant", event.text)
            }
          }
          status = if (event.text.isEmpty()) "پاسخ متوقف شد." else ""
        }
      }
    }
    // A cursor selects the recovery stream, which resumes a browser run from that point; otherwise
    // the run is followed from the start.
    if (recoveryCursor != null) {
      source.followRecoveredBrowser(id, recoveryCursor, recoveryPending, collect)
    } else {
      source.follow(id, collect)
    }
  }

  /** Answers the open question with a single choice. */
  fun answer(choiceId: String) = answer(listOf(choiceId))

  /** Answers the open question with the chosen ids and records them as picks. */
  fun answer(choiceIds: List<String>) {
    // Does nothing when no question is open or no ids are given.
    val asked = question ?: return
    if (choiceIds.isEmpty()) return
    // Cleared before the request so the card hides at once; a failure below can put it back.
    question = null
    // One pick per label, carrying how many times it was chosen.
    choiceIds.groupingBy { it }.eachCount().forEach { (choiceId, units) ->
      val product = asked.products[choiceId] ?: return@forEach
      // Ids lacking a product or a label are left out of picks, but are still sent to the server.
      val label = asked.choices.firstOrNull { it.first == choiceId }?.second ?: return@forEach
      // Replaces an earlier pick with the same label. Example: ids [a, a, b] give a Pick for a
      // with 2 units and one for b with 1.
      picks.removeAll { it.label == label }
      picks += Pick(label, product.imageUrl, units)
    }
    // questionPending is cleared only after the server accepted the answer; on failure the
    // question comes back while it is still pending.
    scope.launch { submitChoices(choiceIds, asked) }
  }

  /**
   * Answers the open question with a cart; on failure the question comes back while it is still
   * pending.
   */
  fun answerCart(cart: CartAnswer) {
    // Unlike answer, there is no empty check; any cart is sent.
    val asked = question ?: return
    question = null
    scope.launch {
      try {
        source.answerCart(asked.taskId, asked.id, cart)
        questionPending = false
        status = ""
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (questionPending) question = asked
        status = requestFailure("سبد خرید ثبت نشد؛ دوباره بزن.", e)
      }
    }
  }

  /** Cancels the recovered browser run. */
  fun stopRecoveredBrowser() {
    // Holds busy while the cancel request runs, so nothing else starts meanwhile. While
    // fetchHistory still follows the run, busy stays its own, released when that follow ends.
    val oldRun = recoveredBrowserRun ?: return
    val followed = busy
    busy = true
    scope.launch {
      try {
        val after = source.cancel(oldRun)
        recoveredBrowserRun = null
        // The returned state decides the message: only a cancelled result reports the run as
        // stopped; anything else says it had already ended.
        status = if (after == "cancelled") {
          "اجرای قبلی مرورگر متوقف شد."
        } else {
          "اجرای قبلی پایان یافته است؛ گفتگو را دوباره باز کنید."
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        status = requestFailure("توقف مرورگر تأیید نشد؛ دوباره تلاش کنید.", e)
      } finally {
        if (!followed) busy = false
      }
    }
  }

  // Only requests cancellation. The per-run state is reset in execute's or fetchHistory's finally
  // when the followed run ends.
  fun stop() {
    val id = runId ?: return
    onCardVoid(CardVoid.RunEnded)
    status = "در حال توقف…"
    scope.launch {
      try {
        source.cancel(id)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        status = requestFailure("توقف پاسخ تأیید نشد.", e)
      }
    }
  }

  // Mutable fields keep server results across retries: the uploaded image id and the submitted
  // run.
  private data class Pending(
    val client: UUID,
    val text: String,
    val jpeg: ByteArray? = null,
    var imageId: Long? = null,
    var run: ChatRun? = null,
  )
}

/** [message] with the error code of [error] on its own line; a missing sign-in is 601. */
internal fun requestFailure(message: String, error: Throwable): String =
  ErrorCodes.withCode(message, if (error is ChatSignInRequired) 601 else ErrorCodes.forException(error))

/** The status shown for a run that failed with [code] and saved no text. */
internal fun failureMessage(code: String): String =
  ErrorCodes.withCode("پاسخ کامل نشد؛ دوباره بفرست.", ErrorCodes.forRun(code))

/** Decodes JPEG (or any bitmap) bytes; throws when they are not an image. */
internal fun decodeJpeg(bytes: ByteArray): ImageBitmap =
  (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Not an image")).asImageBitmap()
