/*
 * Carries out quick actions from the notification: asking Cupi by text or voice, saving a note and
 * listing tasks. Each action takes the application context and launches on one shared IO scope. It
 * gets the NotifyBackground sources, shows a Working state on AskNotice, and ends on a Done,
 * NeedsYou or Failed state. Voice input is transcribed first and then passed to run. run picks an
 * existing chat run or creates one through submit, then streams it through follow until askOutcome
 * settles a state. All launches share the following field, so only one of them reports each run.
 */
package ir.brasalio.present

import android.content.Context
import ir.brasalio.present.feature.chat.ChatSignInRequired
import ir.brasalio.present.feature.chat.ChatSource
import ir.brasalio.present.feature.notify.AskNotice
import ir.brasalio.present.feature.notify.AskState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The fast path from the notification to Cupi: a message typed or spoken there is
 * sent as an owner message, exactly as the chat sends one, and the answer is shown
 * back on the notification.
 *
 * It reuses the [NotifyBackground] sources and the [ChatSource] calls
 * (resume-or-submit, then follow).
 */
object NotifyAsk {
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope or its other launches.
     * Nothing here cancels the scope, so it stays usable for every later action.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The run most recently followed, so one run streams one result, not many. */
    @Volatile
    private var following: Long? = null

    /**
     * Returns at once; sending the message and updating the notification both happen later on the
     * scope.
     */
    fun start(context: Context, message: String) {
        // The application context survives the coroutine; the launcher's does not.
        val app = context.applicationContext
        scope.launch {
            run(app, message)
        }
    }

    /**
     * Attach the notification to the run it asked about and show the answer.
     *
     * A message sent while a run is active is added to that run instead of
     * starting a second one.
     */
    internal suspend fun run(app: Context, message: String) {
        // Missing sources and a missing chat source end the same way, with a Failed notice that
        // has no session.
        val sources = NotifyBackground.sources(app)
        val chat = sources?.chat
        if (chat == null) {
            AskNotice.show(app, AskState.Failed("برای این کار برنامه\u0654 Cupi رو باز کن."))
            return
        }

        AskNotice.show(app, AskState.Working(message))
        // Starts at 0 so the outer catches can still show a session when primary() itself throws.
        var session = 0L
        try {
            session = chat.primary().id
            val runId = submit(chat, session, message)

            // A run that is already being followed is not followed a second time. The check and
            // the claim are one step under the lock, so two launches can't both claim the run.
            synchronized(this) {
                if (following == runId) return
                following = runId
            }

            try {
                val outcome = follow(chat, runId, session)
                // A null outcome means the follow ended without any event that askOutcome mapped
                // to a state. It is shown as Done with empty text.
                AskNotice.show(app, outcome ?: AskState.Done("", session))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The connection dropped. The run is unchanged, so the founder is not
                // told it failed; they are told where to read the rest of it.
                AskNotice.show(
                    app,
                    AskState.NeedsYou("ارتباط قطع شد؛ بزن تا نتیجه رو توی برنامه ببینی.", session),
                )
            } finally {
                // The field is cleared only while it still holds this run's id, so a claim set by
                // a newer run is left in place.
                synchronized(this) { if (following == runId) following = null }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ChatSignInRequired) {
            AskNotice.show(app, AskState.Failed("اول وارد حساب Cupi شو.", session))
        } catch (e: Exception) {
            AskNotice.show(app, AskState.Failed("پیامت به Cupi نرسید؛ اینترنت رو ببین و دوباره بفرست.", session))
        }
    }

    /**
     * Send a recorded instruction as the message it is.
     *
     * The recording is transcribed first and only then sent like a typed message.
     * A recording that transcribes to nothing is reported, not guessed at.
     */
    fun sendVoice(context: Context, wav: ByteArray?) {
        val app = context.applicationContext

        // A null recording is reported right away, without launching any work.
        if (wav == null) {
            AskNotice.show(app, AskState.Failed("چیزی نشنیدم. یه بار دیگه میکروفون رو بزن."))
            return
        }

        scope.launch {
            val sources = NotifyBackground.sources(app)
            if (sources == null) {
                AskNotice.show(app, AskState.Failed("برای این کار برنامه\u0654 Cupi رو باز کن."))
                return@launch
            }

            AskNotice.show(app, AskState.Working("صدات رسید؛ دارم می\u200cنویسمش…"))

            try {
                val response = try {
                    // sources.call supplies the token. NotSignedIn is rethrown as
                    // ChatSignInRequired, and the outer catch passes it to voiceError.
                    sources.call { token ->
                        sources.api.postBytes(
                            "api/v1/speech/transcribe/",
                            wav,
                            "audio/wav",
                            token,
                        )
                    }
                } catch (e: NotifyBackground.NotSignedIn) {
                    throw ChatSignInRequired()
                }
                // The trim makes a whitespace-only transcription count as empty. For example, "  "
                // becomes "" and leads to the Failed notice below.
                val text = response.getString("text").trim()

                if (text.isEmpty()) {
                    AskNotice.show(app, AskState.Failed("چیزی نشنیدم. یه بار دیگه میکروفون رو بزن."))
                    return@launch
                }

                // run is called inside this coroutine rather than through start, so transcription
                // and asking share one launch. run handles its own errors, so the catch below
                // mostly sees transcription failures.
                run(app, text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AskNotice.show(app, AskState.Failed(voiceError(e)))
            }
        }
    }

    /**
     * Put one thing down, without asking Cupi anything.
     */
    fun saveNote(context: Context, text: String) {
        val app = context.applicationContext
        scope.launch {
            val sources = NotifyBackground.sources(app)
            if (sources == null) {
                AskNotice.show(app, AskState.Failed("برای این کار برنامه\u0654 Cupi رو باز کن."))
                return@launch
            }

            AskNotice.show(app, AskState.Working("دارم یادداشتت رو ذخیره می\u200cکنم…"))
            try {
                val title = quickNoteTitle(text)
                sources.home.createNote(
                    title = title,
                    bodyHtml = noteHtml(text),
                    categoryId = null,
                    shared = false,
                    pinned = false,
                    theme = "default",
                )
                // The session is 0 because a note is not tied to any chat session.
                AskNotice.show(app, AskState.Done("یادداشت ذخیره شد: $title", 0L, "note"))
            } catch (e: CancellationException) {
                throw e
            } catch (_: NotifyBackground.NotSignedIn) {
                AskNotice.show(app, AskState.Failed("اول وارد حساب Cupi شو."))
            } catch (_: Exception) {
                AskNotice.show(app, AskState.Failed("یادداشت ذخیره نشد؛ اینترنت رو ببین و دوباره بنویس."))
            }
        }
    }

    /**
     * Show the current tasks on the notification panel, without opening the app.
     */
    fun showTasks(context: Context) {
        val app = context.applicationContext
        scope.launch {
            val lines = try {
                // Missing sources make checkNotNull throw. That lands in the general catch, which
                // shows the same line as a network failure.
                val sources = checkNotNull(NotifyBackground.sources(app))
                // Each task from quickTasks becomes one "title — state" line. An empty result is
                // replaced by a single line, so compose always gets at least one line.
                quickTasks(sources.tasks.list(null).rows)
                    .map { "${it.title} — ${quickTaskState(it.state)}" }
                    .ifEmpty { listOf("الان کاری نداری.") }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                listOf("کارها خونده نشد؛ اینترنت یا ورود به حساب رو ببین.")
            }

            AskNotice.compose(app, "tasks", lines)
        }
    }

    /**
     * One run for this whole conversation. Without an active run a new one is
     * submitted; during a run the message is added to it as a note.
     */
    private suspend fun submit(chat: ChatSource, session: Long, message: String): Long {
        // The active run is looked up on every message. Each new submission gets a fresh random
        // UUID.
        val live = chat.activeRun(session)
        if (live == null) {
            val run = chat.submit(session, UUID.randomUUID(), message)
            return run.id
        }
        // The live run's id is returned so that run can tell when that run is already being
        // followed.
        chat.note(live.id, message)
        return live.id
    }

    /**
     * Follow the run until it stops, and return the one thing worth putting on the
     * notification.
     *
     * The first event that settles the outcome ends the follow; a follow that times
     * out hands the founder over to the app.
     */
    private suspend fun follow(chat: ChatSource, runId: Long, session: Long): AskState? {
        var outcome: AskState? = null
        // coroutineScope waits for the child to finish. Cancelling the child ends it normally and
        // does not fail this scope.
        coroutineScope {
            val job = launch {
                try {
                    chat.follow(runId) { event ->
                        when (val state = askOutcome(event, session)) {
                            null -> Unit
                            else -> {
                                // The lambda writes the captured variable. cancel() then stops
                                // chat.follow so no later event is waited for.
                                outcome = state
                                // Stops only this follow, not the surrounding scope.
                                cancel()
                            }
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    // This catch must be inside the child. A TimeoutCancellationException that
                    // escaped would just end the job quietly, and the result would be null, shown
                    // as an empty Done, instead of this NeedsYou.
                    outcome = AskState.NeedsYou("هنوز داره کار می\u200cکنه؛ بزن تا توی برنامه ببینی.", session)
                }
            }
            job.join()
        }
        // Still null only when the follow ended on its own without a settling event or a timeout.
        return outcome
    }
}
