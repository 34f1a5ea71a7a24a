/*
 * Serves canned chat, home and task data from memory so the screens can run without a backend,
 * with each source an anonymous object built over private lists and maps. The chat source keeps
 * mutable sessions, per-session message history and a table of pending runs; a run must be
 * announced by submit before follow streams its reply, and cancel drops it first. The home source
 * rebuilds its week events, note lists and panels on every call from fixed data keyed to the
 * current day. The task source swaps a whole immutable row list on each change.
 */
package ir.brasalio.present

import ir.brasalio.present.feature.chat.ActiveChatRun
import ir.brasalio.present.feature.chat.ChatEvent
import ir.brasalio.present.feature.chat.ChatMessage
import ir.brasalio.present.feature.chat.ChatPage
import ir.brasalio.present.feature.chat.ChatRun
import ir.brasalio.present.feature.chat.ChatSession
import ir.brasalio.present.feature.chat.ChatSource
import ir.brasalio.present.feature.home.HomeEvent
import ir.brasalio.present.feature.home.HomeNote
import ir.brasalio.present.feature.home.HomeNoteCategory
import ir.brasalio.present.feature.home.HomeNoteDetail
import ir.brasalio.present.feature.home.HomeNotePage
import ir.brasalio.present.feature.home.HomeSnapshot
import ir.brasalio.present.feature.home.HomeSource
import ir.brasalio.present.feature.home.parsePanel
import ir.brasalio.present.feature.tasks.TaskChoice
import ir.brasalio.present.feature.tasks.TaskPage
import ir.brasalio.present.feature.tasks.TaskQuestion
import ir.brasalio.present.feature.tasks.TaskRow
import ir.brasalio.present.feature.tasks.TaskStep
import ir.brasalio.present.feature.tasks.TaskStepPage
import ir.brasalio.present.feature.tasks.TasksSource

import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

import kotlinx.coroutines.delay

import org.json.JSONObject

/**
 * In-memory demo data behind the chat, home and tasks sources.
 */
object DemoSources {

    /**
     * Read once when the object initialises, in a fixed zone; home events and month counts key off
     * this day, so they stay on it even if the process runs past midnight.
     */
    private val today: LocalDate = LocalDate.now(ZoneId.of("Asia/Tehran"))
    /**
     * All task and step timestamps are offsets from this instant, set 42 seconds before
     * initialisation.
     */
    private val started: Long = System.currentTimeMillis() - 42_000

    // -- fake conversation --------------------------------------------------

    private val userLines = listOf(
        "برنامهٔ فردام چیه؟",
        "یه یادداشت بذار: قبض برق رو پرداخت کنم",
        "قیمت یه گوشی خوب تا ۲۰ میلیون رو برام پیدا کن",
        "جلسهٔ ساعت ۱۰ رو یک ساعت عقب بنداز",
        "یه رستوران خوب نزدیک ونک پیشنهاد بده",
        "امروز چند تا کار دارم؟",
        "یادم بنداز عصر به مامان زنگ بزنم",
        "خلاصهٔ یادداشت‌های این هفته رو بگو",
        "هوای فردا چطوره؟",
        "یه برنامهٔ ورزشی سبک برای صبح‌ها بچین",
    )

    /**
     * Paired by position with userLines; the seeded history and the streamed replies both pick
     * from it by modulo.
     */
    private val agentLines = listOf(
        "فردا سه برنامه داری: جلسهٔ طراحی ساعت ۱۰:۳۰، ناهار با سارا ساعت ۱۳ و مرور کارها ساعت ۱۷.",
        "یادداشت «قبض برق» ذخیره شد. خواستی برای آخر هفته یادآوری هم می‌ذارم.",
        "چند گزینه در این بازه هست. اگه دوربین برات مهم‌تره یکی، اگه باتری مهم‌تره یکی دیگه رو پیشنهاد می‌کنم. کدوم برات مهم‌تره؟",
        "جلسه به ساعت ۱۱:۳۰ منتقل شد و به شرکت‌کننده‌ها هم خبر می‌دم.",
        "دو سه جای خوب این اطراف هست؛ یکی‌شون غذای ایرانی خونگی داره و شلوغ نیست. بخوای رزرو هم می‌کنم.",
        "امروز چهار کار داری که یکی‌ش انجام شده. بعدی ناهار با ساراست.",
        "باشه، ساعت ۱۸ یادت می‌ندازم.",
        "این هفته پنج یادداشت نوشتی؛ بیشترشون دربارهٔ پروژهٔ جدید و خریدهای خونه بود.",
        "فردا آفتابیه و حداکثر دما حدود ۲۲ درجه‌ست.",
        "پیشنهادم ده دقیقه کشش، بیست دقیقه پیاده‌روی تند و پنج دقیقه تنفس عمیقه. می‌خوای هر روز ساعت ۷ یادآوری بذارم؟",
    )

    // -- chat source --------------------------------------------------------

    private val titles = listOf(
        "گفتگوی امروز", "برنامهٔ هفته", "خرید گوشی", "رستوران‌های ونک",
        "برنامهٔ ورزشی", "یادداشت‌های پروژه", "سفر آخر هفته", "کارهای خونه",
    )

    /**
     * Ids run 1 to 8 in title order, and only the first session gets true for its third argument.
     */
    private val sessions = titles.mapIndexed { i, t -> ChatSession(i + 1L, t, i == 0) }.toMutableList()

    /**
     * Counts for the other threads come from the id: session 3 gets 8 + 3 * 2 = 14 messages.
     * Message ids are the session id times 1000 plus the index, so session 1 holds 1000 to 1059.
     */
    private val history: MutableMap<Long, MutableList<ChatMessage>> = sessions.associate { s ->
        // 60 messages for the first thread (enough to scroll + paginate at
        // PAGE=20), a handful for the rest.
        val count = if (s.id == 1L) 60 else 8 + s.id.toInt() * 2
        // Even indexes are user turns and odd ones are replies. Both pools are indexed by i / 2 +
        // id, so the user line and the reply at indexes 4 and 5 of session 1 share pool slot 3.
        s.id to MutableList(count) { i ->
            val role = if (i % 2 == 0) "user" else "assistant"
            val pool = if (role == "user") userLines else agentLines
            ChatMessage(
                id = s.id * 1000 + i,
                role = role,
                text = pool[(i / 2 + s.id.toInt()) % pool.size],
            )
        }
    }.toMutableMap()

    /** Runs announced by [chat.submit] and echoed on [chat.follow]. */
    private var nextId = 100_000L
    /**
     * Maps a run id to its session and prompt text. Submit adds an entry, and follow or cancel
     * removes it, so each run streams at most once.
     */
    private val pending = mutableMapOf<Long, Pair<Long, String>>()

    val chat = object : ChatSource {
        // Ignores the cursor and returns every session in one page.
        override suspend fun sessions(before: Long?) = ChatPage(sessions.toList(), nextBefore = null)

        override suspend fun create(title: String): ChatSession {
            // The new id is the list size plus one, so the first created session is 9. It is put
            // at the front so the newest session lists first.
            val s = ChatSession((sessions.size + 1L), title)
            sessions.add(0, s)
            history[s.id] = mutableListOf()
            return s
        }

        // Trace with 60 messages: a null cursor gives end 60 and start 40, which returns ids 1040
        // to 1059 with cursor 1040. That cursor gives 1020 to 1039, then 1000 to 1019 with a null
        // cursor. An unknown pivot falls back to the newest window.
        override suspend fun history(sessionId: Long, before: Long?): ChatPage<ChatMessage> {
            // Adds latency so loading states show.
            delay(250)
            val all = history[sessionId].orEmpty()
            // Mimic the real cursor: `before` is a message id; return the PAGE
            // messages strictly older than it, oldest-first, plus the next
            // cursor. The first window (before == null) is the newest PAGE.
            val end = before?.let { pivot -> all.indexOfFirst { it.id == pivot }.let { if (it < 0) all.size else it } }
                ?: all.size
            val start = (end - PAGE).coerceAtLeast(0)
            return ChatPage(all.subList(start, end).toList(), nextBefore = if (start > 0) all[start].id else null)
        }

        // No run outlives the process here, so there is never one to resume.
        override suspend fun activeRun(sessionId: Long): ActiveChatRun? = null

        // The message and the run take consecutive ids from nextId, so the first submit makes
        // message 100000 and run 100001. Starting at 100000 keeps them above every seeded id.
        override suspend fun submit(sessionId: Long, clientId: UUID, text: String): ChatRun {
            val msg = ChatMessage(nextId++, "user", text)
            history.getOrPut(sessionId) { mutableListOf() }.add(msg)
            val run = nextId++
            pending[run] = sessionId to text
            return ChatRun(run, msg.id)
        }

        // Reports cancelled whether or not the run existed; a later follow for it then returns
        // without events.
        override suspend fun cancel(runId: Long): String {
            pending.remove(runId)
            return "cancelled"
        }

        // The reply index is (prompt length + run id) mod 10. A five-character prompt on run
        // 100001 gives 100006 mod 10 = 6.
        override suspend fun follow(runId: Long, onEvent: suspend (ChatEvent) -> Unit) {
            val (sessionId, text) = pending.remove(runId) ?: return
            val full = agentLines[(text.length + runId.toInt()) % agentLines.size]
            delay(600) // "thinking" before streaming starts
            // Stream the reply word by word.
            for ((i, word) in full.split(" ").withIndex()) {
                // Only words after the first carry a leading space, so joining the deltas rebuilds
                // the reply exactly.
                onEvent(ChatEvent.Delta(if (i == 0) word else " $word"))
                delay(70)
            }
            // The stored reply carries a prefix the deltas lacked, so Done's text differs from the
            // streamed text.
            val reply = ChatMessage(nextId++, "assistant", "(نسخهٔ دمو) $full")
            history.getOrPut(sessionId) { mutableListOf() }.add(reply)
            onEvent(ChatEvent.Done(text = reply.text, messageId = reply.id))
        }
    }

    private const val PAGE = 20

    // -- home source --------------------------------------------------------

    private val notes = listOf(
        HomeNote(1, "لیست خرید", "قهوه، میوه و دفتر یادداشت", categoryId = 3, updatedAt = "2026-11-30T08:30:00Z"),
        HomeNote(2, "ایده برای پروژهٔ جدید", "از نمونه‌های مینیمال برای شروع استفاده کنم.", true, 2, "2026-11-29T15:10:00Z"),
        HomeNote(3, "قبض برق", "تا آخر هفته پرداخت شود.", categoryId = 1, updatedAt = "2026-11-28T09:00:00Z"),
        HomeNote(4, "کتاب‌های این ماه", "دو کتاب داستان و یکی دربارهٔ عادت‌ها.", categoryId = 1, updatedAt = "2026-11-22T12:00:00Z"),
    )
    /**
     * Colours are CSS custom-property references that are passed through as-is.
     */
    private val demoNoteCategories = listOf(
        HomeNoteCategory(1, "شخصی", "var(--accent)"),
        HomeNoteCategory(2, "کار", "var(--time-c)"),
        HomeNoteCategory(3, "خرید", "var(--money-c)"),
    )

    val home = object : HomeSource {
        override suspend fun noteCategories() = demoNoteCategories

        override suspend fun displayName() = "مهمان"

        // Builds seven days from start, each keyed by date and always present, with an empty list
        // when nothing is planned. The seed is the offset from today, so only today, tomorrow and
        // the day after next get events. Times are minutes after midnight: 10 * 60 + 30 = 630 is
        // 10:30, lasting 60 minutes.
        override suspend fun load(start: LocalDate): HomeSnapshot {
            val events = buildMap {
                for (i in 0L..6L) {
                    val d = start.plusDays(i)
                    val seed = (d.toEpochDay() - today.toEpochDay()).toInt()
                    put(
                        d, when (seed) {
                            0 -> listOf(
                                HomeEvent("جلسهٔ طراحی", "", 10 * 60 + 30, 60),
                                HomeEvent("ناهار با سارا", "", 13 * 60, 60),
                                HomeEvent("مرور کارهای امروز", "", 17 * 60, 30),
                            )
                            1 -> listOf(
                                HomeEvent("ورزش صبحگاهی", "", 7 * 60, 45),
                                HomeEvent("دندان‌پزشکی", "", 16 * 60, 30),
                            )
                            3 -> listOf(HomeEvent("تولد مریم", "", 19 * 60, 120))
                            else -> emptyList()
                        },
                    )
                }
            }
            // Recent notes are the first two in list order, which is newest update first.
            return HomeSnapshot(
                days = events,
                notes = notes.take(2),
                noteCount = notes.size,
            )
        }

        // Ignores year and month. The counts 3, 2 and 1 match how many events load puts on those
        // same days.
        override suspend fun month(year: Int, month: Int): Map<LocalDate, Int> =
            mapOf(today to 3, today.plusDays(1) to 2, today.plusDays(3) to 1)

        // Category and text filters combine with AND, and a blank query keeps everything. The
        // match is case-sensitive and ignores the cursor.
        override suspend fun notes(query: String, before: Long?, categoryId: Long?) =
            HomeNotePage(
                notes.filter {
                    (categoryId == null || it.categoryId == categoryId) &&
                        (query.isBlank() || it.title.contains(query) || it.preview.contains(query))
                },
                nextBefore = null,
            )

        // Fails with NoSuchElementException for an id not in the list. The HTML body is the
        // preview wrapped in one paragraph.
        override suspend fun note(id: Long): HomeNoteDetail {
            val n = notes.first { it.id == id }
            return HomeNoteDetail(n.title, n.preview, "<p>${n.preview}</p>", n.updatedAt, n.pinned, n.categoryId)
        }

        // Accepts and discards every save, so the note list never changes.
        override suspend fun saveNote(
            id: Long,
            expected: String,
            title: String?,
            bodyHtml: String?,
            pinned: Boolean?,
            categoryId: Long?,
            shared: Boolean?,
            theme: String?,
        ) = Unit

        // Parses the JSON again on each call. Each panel holds typed blocks (metric, text, spark,
        // progress, list) that parsePanel turns into objects.
        override suspend fun panels() = listOf(
            parsePanel(
                JSONObject(
                    """{"id":1,"title":"اسنپ تا فرودگاه","icon":"check","accent":"green",
                "refresh":"زنده از کار ویس","blocks":[{"type":"metric","items":[{"label":"رسیدن راننده","value":6,"unit":"دقیقه"},
                {"label":"هزینه","value":72000,"unit":"تومان"}]},{"type":"text","text":"راننده: پژو ۲۰۶ سفید، ۱۲ ب ۳۴۵"}]}""",
                ),
            ),
            parsePanel(
                JSONObject(
                    """{"id":2,"title":"قیمت دلار و طلا","icon":"coin","accent":"amber",
                "refresh":"هر روز ساعت ۸ صبح","sample":true,"blocks":[{"type":"metric","items":[{"label":"دلار","value":84200,
                "unit":"تومان","delta":0.8},{"label":"طلای ۱۸","value":7450000,"unit":"ت/گرم","delta":-1.2}]},
                {"type":"spark","label":"دلار · ۱۴ روز اخیر","points":[81,82,81.5,83,82.4,83.8,84,83.1,84.6,84.2]}]}""",
                ),
            ),
            parsePanel(
                JSONObject(
                    """{"id":3,"title":"برنامهٔ امروز من","icon":"list","accent":"violet",
                "refresh":"زنده از تقویم","blocks":[{"type":"progress","src":"today"},{"type":"list","src":"today"}]}""",
                ),
            ),
        )
    }

    // -- tasks source -------------------------------------------------------

    private var taskRows: List<TaskRow> = run {
        // Random for each process; answer never compares against it.
        val qid = UUID.randomUUID()
        listOf(
            TaskRow(
                id = 3, title = "سفارش از پیتزاتو", state = "ask", failureCode = "",
                question = TaskQuestion(
                    id = qid,
                    prompt = "پیتزا پپرونی چه اندازه‌ای باشه؟",
                    choices = listOf(TaskChoice("m", "متوسط"), TaskChoice("l", "بزرگ")),
                ),
                createdAt = started,
            ),
            TaskRow(2, "قیمت گوشی در دیجی‌کالا", "run", "", null, started),
            TaskRow(
                1, "سفارش قبلی از اسنپ‌فود", "done", "", null,
                started - 3_600_000, started - 3_600_000 + 161_000,
            ),
        )
    }

    /**
     * Rows list newest first: ids 3, 2, 1. The finished row started an hour before started and
     * ended 161 seconds later.
     */
    val tasks = object : TasksSource {
        override suspend fun list(before: Long?): TaskPage = TaskPage(taskRows, nextBefore = null)

        // Clears any open question along with the status change.
        override suspend fun cancel(id: Long): TaskRow = update(id) { it.copy(state = "cancel", question = null) }

        // Ignores the question and choice ids and returns the row to running.
        override suspend fun answer(id: Long, questionId: UUID, choiceId: String): TaskRow =
            update(id) { it.copy(state = "run", question = null) }

        // Returns the same three steps for any task, at 0, 9 and 21 seconds after started,
        // ignoring the cursor.
        override suspend fun steps(id: Long, after: Long?) = TaskStepPage(
            listOf(
                TaskStep(1, "open", "ok", started),
                TaskStep(2, "search", "ok", started + 9_000),
                TaskStep(3, "read", "ok", started + 21_000),
            ),
            nextAfter = null,
        )

        // Maps a new list with only the matching row changed. An unknown id leaves the list as it
        // was, then first throws NoSuchElementException.
        private fun update(id: Long, change: (TaskRow) -> TaskRow): TaskRow {
            taskRows = taskRows.map { if (it.id == id) change(it) else it }
            return taskRows.first { it.id == id }
        }
    }

}
