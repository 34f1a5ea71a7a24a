/*
 * Stand-in backend, part 3: tasks, home panels, planner, notes, notify preferences and stream,
 * speech, and the data every new user starts with. See StubBackend.kt for the overview.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONObject

// ---- tasks --------------------------------------------------------------------------------------

internal class Step(val id: Long, val kind: String, val outcome: String, val at: OffsetDateTime) {
    fun json() = obj("id" to id, "kind" to kind, "outcome" to outcome, "created_at" to iso(at))
}

internal class Task(val id: Long, override val owner: Long, val title: String, var state: String, val createdAt: OffsetDateTime) : Owned {
    var updatedAt: OffsetDateTime = createdAt
    var failureCode = ""
    var question: JSONObject? = null
    var answer: JSONObject? = null
    var liveRun: Long? = null
    var liveOp = ""
    val steps = ArrayList<Step>()

    fun json(): JSONObject = obj(
        "id" to id, "title" to title, "state" to state, "failure_code" to failureCode,
        "created_at" to iso(createdAt), "updated_at" to iso(updatedAt),
    ).also { j ->
        if (state == "ask") question?.let { j.put("question", it) }
        liveRun?.let { j.put("live", obj("run_id" to it, "user_control" to false, "operation" to liveOp)) }
        answer?.let { j.put("answer", it) }
    }
}

internal object Tasks {
    val STATES = setOf("placing", "ok", "run", "ask", "done", "fail", "cancel")
    val FINAL = setOf("done", "fail", "cancel")

    fun create(u: User, title: String, state: String, at: OffsetDateTime = now()): Task =
        Task(Db.id("task"), u.id, title, state, at).also { Db.tasks[it.id] = it; touch(it, at) }

    /** Every task change goes through here: it stamps the task and wakes the owner's notify stream. */
    fun touch(t: Task, at: OffsetDateTime = now()) {
        t.updatedAt = at
        Db.users[t.owner]?.let { it.sync++ }
        wakeAll()
    }

    fun move(t: Task, state: String, failureCode: String = "") {
        t.state = state
        t.failureCode = if (state == "fail" || state == "cancel") failureCode else ""
        touch(t)
    }

    fun step(t: Task, kind: String, outcome: String, at: OffsetDateTime = now()) {
        t.steps += Step(Db.id("step"), kind, outcome, at)
        touch(t, maxOf(at, t.updatedAt))
    }

    /** Puts [t] in state ask with a fresh question; returns the question (choices carry product fields). */
    fun ask(t: Task, cart: Boolean): JSONObject {
        // Every question this stub asks offers the same three fixed choices, with fixed prices,
        // images and delivery notes, whatever the task's title is; only the prompt changes with
        // cart, so a client only ever sees these three items.
        val choices = listOf(Triple("c1", "اقتصادی", 1_200_000), Triple("c2", "متوسط", 2_450_000), Triple("c3", "ممتاز", 4_900_000))
            .mapIndexed { i, (id, label, price) ->
                obj(
                    "id" to id, "label" to label, "price" to String.format(Locale.ROOT, "%,d تومان", price),
                    "image_url" to "https://dkstatics-public.digikala.com/digikala-products/stub-choice-${i + 1}.jpg",
                    "detail" to "ارسال ${i + 2} روزه", "quantity" to 1,
                )
            }
        t.question = obj(
            "id" to UUID.randomUUID().toString(),
            "prompt" to if (cart) "سبد خرید را تأیید کن یا تعدادها را عوض کن." else "کدام گزینه را می‌خواهی؟",
            "choices" to arr(choices), "cart" to cart,
        )
        move(t, "ask")
        return t.question!!
    }

    fun list(u: User, before: String?): JSONObject {
        val all = Db.tasks.values.filter { it.owner == u.id }.sortedByDescending { it.id }
        val (page, next) = pageBefore(all, before) { it.id }
        return obj("results" to arr(page.map { it.json() }), "next_before" to next)
    }

    fun steps(t: Task, after: String?): JSONObject {
        val a = after?.let { it.toLongOrNull() ?: bad("after نامعتبر است.") }
        val rest = t.steps.filter { a == null || it.id > a }
        val page = rest.take(PAGE)
        return obj("results" to arr(page.map { it.json() }), "next_after" to if (rest.size > PAGE) page.last().id else null)
    }

    fun cancel(t: Task): JSONObject {
        if (t.state in FINAL) conflict("این تسک تمام شده است.")
        t.liveRun?.let { Db.runs[it] }?.takeIf { it.live }?.let { Chat.cancel(it) }
        if (t.state !in FINAL) move(t, "cancel")
        t.liveRun = null
        return t.json()
    }

    fun answer(t: Task, questionId: String, j: JSONObject): JSONObject {
        val q = t.question?.takeIf { it.getString("id") == questionId } ?: notFound()
        if (t.state != "ask") conflict("این پرسش دیگر باز نیست.")
        val choices = q.getJSONArray("choices").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val label = { id: String -> choices.firstOrNull { it.getString("id") == id }?.getString("label") ?: bad("گزینهٔ «$id» در این پرسش نیست.") }
        val answer = when {
            j.has("choice_id") -> j.str("choice_id").orEmpty().let { obj("choice_ids" to arr(listOf(it)), "summary" to label(it)) }
            j.has("choice_ids") -> {
                val ids = j.optJSONArray("choice_ids")?.let { a -> (0 until a.length()).map { a.get(it).toString() } }.orEmpty()
                if (ids.isEmpty()) bad("choice_ids خالی است.")
                obj("choice_ids" to arr(ids), "summary" to ids.joinToString("، ") { label(it) })
            }
            j.has("cart") -> {
                val cart = j.optJSONObject("cart") ?: bad("cart باید شیء باشد.")
                val lines = cart.optJSONObject("lines") ?: JSONObject()
                val parts = lines.keys().asSequence().toList().map { id ->
                    val qty = lines.optInt(id, -1)
                    if (qty !in 0..20) bad("تعداد «$id» نامعتبر است.")
                    "${label(id)} × $qty"
                }
                val add = cart.str("add")?.trim().orEmpty()
                obj("cart" to cart, "summary" to (parts + listOfNotNull(add.takeIf { it.isNotEmpty() }?.let { "و «$it»" })).joinToString("، ").ifEmpty { "سبد خالی" })
            }
            else -> bad("choice_id یا choice_ids یا cart لازم است.")
        }
        t.answer = answer
        move(t, if (t.liveRun?.let { Db.runs[it]?.live } == true) "run" else "done")
        return t.json()
    }

    /** Admin: /stub/tasks/{id}/state. */
    fun force(id: String, j: JSONObject): JSONObject {
        val t = id.toLongOrNull()?.let { Db.tasks[it] } ?: notFound()
        val state = j.str("state") ?: bad("state لازم است.")
        if (state !in STATES) bad("state باید یکی از ${STATES.joinToString()} باشد.")
        if (state == "ask" && t.question == null) ask(t, cart = false)
        move(t, state, j.str("failure_code").orEmpty())
        return t.json()
    }
}

// ---- home panels --------------------------------------------------------------------------------

internal class Panel(val id: Long, override val owner: Long, val json: JSONObject) : Owned

internal object Home {
    fun metric(vararg items: JSONObject) = obj("type" to "metric", "items" to arr(items.toList()))
    fun item(label: String, value: Any, unit: String = "", delta: Double? = null, note: String = "") =
        obj("label" to label, "value" to value, "unit" to unit, "delta" to delta, "note" to note)
    fun progress(label: String, value: Double, max: Double, src: String) = obj("type" to "progress", "label" to label, "value" to value, "max" to max, "src" to src)
    fun list(src: String, vararg items: JSONObject) = obj("type" to "list", "items" to arr(items.toList()), "src" to src)
    fun row(title: String, meta: String, value: String, url: String, summary: String = "") =
        obj("title" to title, "meta" to meta, "value" to value, "url" to url, "summary" to summary)
    fun text(text: String) = obj("type" to "text", "text" to text)
    fun spark(label: String, vararg points: Double) = obj("type" to "spark", "label" to label, "points" to arr(points.toList()))
    fun shape(d: String, fill: String? = null, to: String? = null, stroke: String? = null, width: Double = 2.0, opacity: Double = 1.0) =
        obj("d" to d, "fill" to fill, "to" to to, "stroke" to stroke, "width" to width, "opacity" to opacity)

    fun add(u: User, title: String, icon: String, accent: String, emoji: String, blocks: List<JSONObject>, art: List<JSONObject>? = null): Panel {
        val id = Db.id("panel")
        val json = obj(
            "id" to id, "title" to title, "icon" to icon, "accent" to accent, "refresh" to "هر ساعت", "sample" to false,
            "stale" to false, "refreshing" to false, "emoji" to emoji, "art" to art?.let { obj("shapes" to arr(it)) },
            "blocks" to arr(blocks),
        )
        return Panel(id, u.id, json).also { Db.panels[id] = it; u.panelOrder += id }
    }

    fun panels(u: User) = obj("panels" to arr(u.panelOrder.mapNotNull { Db.panels[it]?.json }))

    fun deletePanel(u: User, id: String): JSONObject {
        val p = Db.panels.mine(id, u)
        Db.panels.remove(p.id)
        u.panelOrder.remove(p.id)
        return obj()
    }

    fun order(u: User, j: JSONObject): JSONObject {
        val ids = j.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optLong(it) } } ?: bad("ids لازم است.")
        val known = ids.filter { it in u.panelOrder }.distinct()
        val rest = u.panelOrder.filter { it !in known }
        u.panelOrder.clear()
        u.panelOrder += known + rest
        return obj("ids" to arr(u.panelOrder))
    }

    fun prefs(u: User) = obj(
        "suggestions_enabled" to u.suggestionsEnabled,
        "suggestion" to u.suggestion?.takeIf { u.suggestionsEnabled }?.let {
            obj("id" to it.getLong("id"), "reason" to it.getString("reason"), "panel" to it.getJSONObject("panel"))
        },
    )

    fun patchPrefs(u: User, j: JSONObject): JSONObject {
        j.bool("suggestions_enabled")?.let { u.suggestionsEnabled = it }
        return prefs(u)
    }

    private fun suggestion(u: User, id: String): JSONObject =
        u.suggestion?.takeIf { it.getLong("id").toString() == id } ?: notFound()

    fun accept(u: User, id: String): JSONObject {
        // Whatever panel is suggested, accepting it here builds the same fixed content (two news
        // rows linking to one site and a note), and only the title, icon and accent come from the
        // suggestion.
        val s = suggestion(u, id).getJSONObject("panel")
        u.suggestion = null
        val p = add(
            u, s.getString("title"), s.getString("icon"), s.getString("accent"), "⚽",
            listOf(
                list(
                    "news",
                    row("استقلال و پرسپولیس مساوی کردند", "دیروز", "۱-۱", "https://www.varzesh3.com/"),
                    row("تیم ملی والیبال به نیمه‌نهایی رسید", "امروز", "", "https://www.varzesh3.com/"),
                ),
                text("این پنل از پیشنهاد ساخته شد."),
            ),
        )
        return obj("panel" to p.json)
    }

    fun dismiss(u: User, id: String): JSONObject {
        suggestion(u, id)
        u.suggestion = null
        return obj()
    }

    /** Marks every panel refreshing, then (after a moment) stamps it and extends its sparklines. */
    fun refresh(u: User): JSONObject {
        val ids = u.panelOrder.toList()
        ids.mapNotNull { Db.panels[it] }.forEach { it.json.put("refreshing", true) }
        // No data is fetched on refresh. After STEP_MS * 10 the stub only appends one derived
        // point to each sparkline: for panel id 7 with 7 points, (7 + 7) % 5 - 2 = 2, so the new
        // point is the last one plus 0.2, rounded to two decimals. It then drops the oldest points
        // beyond 30 and stamps the time.
        timer.schedule({
            locked {
                ids.mapNotNull { Db.panels[it] }.forEach { p ->
                    val blocks = p.json.getJSONArray("blocks")
                    for (i in 0 until blocks.length()) {
                        val b = blocks.getJSONObject(i)
                        if (b.optString("type") == "spark") {
                            val pts = b.getJSONArray("points")
                            val last = pts.optDouble(pts.length() - 1, 0.0)
                            pts.put(Math.round((last + ((p.id + pts.length()) % 5 - 2) * 0.1) * 100) / 100.0)
                            while (pts.length() > 30) pts.remove(0)
                        }
                    }
                    p.json.put("refreshing", false).put("stale", false)
                        .put("refresh", "به‌روز شده " + now().format(DateTimeFormatter.ofPattern("HH:mm")))
                }
            }
        }, STEP_MS * 10, TimeUnit.MILLISECONDS)
        return obj("queued" to ids.size)
    }

    /** Draws art for the user's panel named in «» in the text (a sun, tinted by the title); null when none is named. */
    fun drawArt(u: User, text: String): Panel? {
        val title = Regex("«([^»]+)»").find(text)?.groupValues?.get(1) ?: return null
        val p = u.panelOrder.mapNotNull { Db.panels[it] }.firstOrNull { it.json.getString("title") == title } ?: return null
        val tint = "#%06X".format(title.hashCode() and 0x7F7F7F or 0x404040)
        p.json.put("art", obj("shapes" to arr(listOf(shape("M24 50a26 26 0 1 1 52 0a26 26 0 1 1 -52 0z", fill = tint, to = "#FFFFFF")))))
        return p
    }

    /**
     * The chat text is not interpreted. The panel only echoes the text, with the word "panel"
     * removed to form a title of at most 28 characters, and shows the text's word and character
     * counts.
     */
    fun panelFromChat(u: User, text: String): Panel {
        val title = text.replace(Regex("(?i)panel|پنل"), " ").replace(Regex("\\s+"), " ").trim().take(28).ifEmpty { "پنل گفتگو" }
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        return add(
            u, title, "star", "violet", "★",
            listOf(metric(item("کلمه", words), item("نویسه", text.length)), text("ساخته‌شده از گفتگو: «${text.take(120)}»")),
        )
    }
}

// ---- planner ------------------------------------------------------------------------------------

internal class PlanEvent(
    val id: Long, override val owner: Long, val recurring: Boolean, val date: LocalDate, val title: String,
    val description: String, val start: Int, val duration: Int, val editable: Boolean = true,
) : Owned {
    var deleted = false
    fun on(d: LocalDate) = !deleted && if (recurring) !d.isBefore(date) && d.dayOfWeek == date.dayOfWeek else d == date
    fun row(d: LocalDate) = obj(
        "id" to id, "title" to title, "description" to description, "date" to d.toString(), "start_minute" to start,
        "duration_minutes" to duration, "editable" to editable,
        "source" to obj("kind" to if (recurring) "recurring" else if (editable) "event" else "calendar", "id" to id),
    )
}

internal object Planner {
    fun add(u: User, recurring: Boolean, date: LocalDate, title: String, description: String, start: Int, duration: Int, editable: Boolean = true) =
        PlanEvent(Db.id("event"), u.id, recurring, date, title, description, start, duration, editable).also { Db.events[it.id] = it }

    private fun day(u: User, d: LocalDate) =
        arr(Db.events.values.filter { it.owner == u.id && it.on(d) }.sortedWith(compareBy({ it.start }, { it.id })).map { it.row(d) })

    fun week(u: User, start: String?): JSONObject {
        val s = runCatching { LocalDate.parse(start) }.getOrNull() ?: bad("start باید تاریخ YYYY-MM-DD باشد.")
        val days = JSONObject()
        for (i in 0L..6L) s.plusDays(i).let { days.put(it.toString(), day(u, it)) }
        return obj("start" to s.toString(), "days" to days)
    }

    /** A solar (Persian) month, as the app's month sheet asks for it: every day of it, with its rows. */
    fun month(u: User, year: String?, month: String?): JSONObject {
        val y = year?.toIntOrNull()?.takeIf { it in 1..3000 } ?: bad("year و month لازم‌اند.")
        val m = month?.toIntOrNull()?.takeIf { it in 1..12 } ?: bad("year و month لازم‌اند.")
        // The arithmetic solar calendar (the one ICU's persian calendar uses): 1 Farvardin of year y.
        val newYear = LocalDate.ofEpochDay(1948320L - 1 + 365L * (y - 1) + Math.floorDiv(8L * y + 21, 33L) + 1 - 2440588)
        val leap = Math.floorMod(25L * y + 11, 33L) < 8
        val first = newYear.plusDays(if (m <= 7) 31L * (m - 1) else 30L * (m - 1) + 6)
        val length = if (m <= 6) 31 else if (m <= 11 || leap) 30 else 29
        val days = JSONObject()
        for (i in 0 until length) first.plusDays(i.toLong()).let { days.put(it.toString(), day(u, it)) }
        return obj("year" to y, "month" to m, "days" to days)
    }

    fun setDeleted(u: User, kind: String, id: String, deleted: Boolean): JSONObject {
        val e = Db.events.mine(id, u).takeIf { it.recurring == (kind == "recurring-events") && it.editable } ?: notFound()
        e.deleted = deleted
        return if (deleted) obj() else e.row(e.date)
    }
}

// ---- notes --------------------------------------------------------------------------------------

internal class Category(val id: Long, override val owner: Long, val name: String, val color: String) : Owned {
    fun json() = obj("id" to id, "name" to name, "color_token" to color)
}

internal class Note(val id: Long, override val owner: Long, var title: String, var html: String) : Owned {
    var pinned = false
    var category: Long? = null
    var shared = false
    var theme = "default"
    val created: OffsetDateTime = now()
    var updated: OffsetDateTime = created
    val text: String get() = htmlText(html)

    fun brief() = obj(
        "id" to id, "title" to title, "preview" to text.replace(Regex("\\s+"), " ").trim().take(120),
        "is_pinned" to pinned, "category_id" to category, "updated_at" to iso(updated),
    )

    fun detail() = obj(
        "id" to id, "title" to title, "body_text" to text, "body_html" to html, "is_pinned" to pinned,
        "category" to category, "is_shared_with_assistant" to shared, "theme" to theme,
        "created_at" to iso(created), "updated_at" to iso(updated),
    )

    companion object {
        fun htmlText(html: String): String = html
            .replace(Regex("(?i)<br\\s*/?>|</(p|div|li|h[1-6])>"), "\n")
            .replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&amp;", "&")
            .replace(Regex("\n{3,}"), "\n\n").trim()
    }
}

internal object Notes {
    fun list(u: User, q: Map<String, String>): JSONObject {
        val mine = Db.notes.values.filter { it.owner == u.id }
        if (q["view"] == "home") {
            val top = mine.sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.updated })
            return obj("results" to arr(top.take(6).map { it.brief() }), "count" to mine.size)
        }
        val text = q["q"]?.trim().orEmpty().lowercase()
        val cat = q["category"]?.let { it.toLongOrNull() ?: bad("category نامعتبر است.") }
        val hits = mine.filter { n ->
            (text.isEmpty() || text in n.title.lowercase() || text in n.text.lowercase()) && (cat == null || n.category == cat)
        }.sortedByDescending { it.id }
        val (page, next) = pageBefore(hits, q["before"]) { it.id }
        return obj("results" to arr(page.map { it.brief() }), "next_before" to next, "count" to hits.size)
    }

    private fun category(u: User, j: JSONObject): Long? =
        j.idOrNull("category")?.also { Db.categories[it]?.takeIf { c -> c.owner == u.id } ?: bad("دسته پیدا نشد.") }

    private fun fill(u: User, n: Note, j: JSONObject) {
        j.str("title")?.let { if (it.length > 200) bad("عنوان بیش از ۲۰۰ نویسه است."); n.title = it.trim() }
        j.str("body_html")?.let { if (it.length > 200_000) bad("متن یادداشت بیش از اندازه بلند است."); n.html = it }
        j.bool("is_pinned")?.let { n.pinned = it }
        j.bool("is_shared_with_assistant")?.let { n.shared = it }
        j.str("theme")?.let { n.theme = it.trim().ifEmpty { "default" }.take(40) }
        if (j.has("category")) n.category = category(u, j)
    }

    fun create(u: User, j: JSONObject): JSONObject {
        val n = Note(Db.id("note"), u.id, "", "")
        fill(u, n, j)
        if (n.title.isBlank() && n.text.isBlank()) bad("یادداشت خالی است.")
        Db.notes[n.id] = n
        return n.detail()
    }

    fun patch(u: User, n: Note, j: JSONObject): JSONObject {
        val expected = j.str("expected_updated_at") ?: bad("expected_updated_at لازم است.")
        val at = runCatching { OffsetDateTime.parse(expected).toInstant() }.getOrNull() ?: bad("expected_updated_at نامعتبر است.")
        if (at != n.updated.toInstant()) {
            throw Fail(409, "CONFLICT", "این یادداشت در جای دیگری تغییر کرده است.", obj("updated_at" to iso(n.updated)))
        }
        fill(u, n, j)
        n.updated = now()
        return n.detail()
    }
}

// ---- notify -------------------------------------------------------------------------------------

internal object Notify {
    private val flags = setOf("always_on", "event", "ask", "result", "sound", "vibrate", "quiet_hours")

    fun patch(u: User, j: JSONObject): JSONObject {
        val next = JSONObject(u.prefs.toString())
        for (k in j.keys()) when (k) {
            in flags -> next.put(k, j.bool(k))
            "lead_minutes" -> next.put(k, (j.opt(k) as? Number)?.toInt()?.takeIf { it in setOf(5, 10, 30) } ?: bad("lead_minutes باید ۵، ۱۰ یا ۳۰ باشد."))
        }
        for (k in next.keys()) u.prefs.put(k, next.get(k))
        return JSONObject(u.prefs.toString())
    }

    /** One sync frame on connect, then one per change to the user's tasks; keep-alives between. */
    fun stream(ex: HttpExchange, u: User, cursor: Long, token: String?) {
        var id = cursor
        var seen = 0L
        locked { seen = u.sync }
        ex.push(frame(++id, "sync", obj("reason" to "connected").toString()))
        while (true) {
            var changed = false
            var valid = true
            locked {
                awaitWhile(KEEPALIVE_MS) { u.sync == seen && Auth.valid(token) && Db.users[u.id] === u }
                changed = u.sync != seen
                seen = u.sync
                valid = Auth.valid(token)
            }
            if (!valid) return
            ex.push(if (changed) frame(++id, "sync", obj("version" to seen).toString()) else ": keep-alive\n\n")
        }
    }
}

// ---- speech -------------------------------------------------------------------------------------

internal object Speech {
    private fun unsupported(): Nothing = throw Fail(400, "AUDIO_UNSUPPORTED_MEDIA", "فقط WAV با PCM پذیرفته می‌شود.")

    /**
     * This stub recognizes no speech. It only parses the WAV chunks, measures the data's duration
     * and RMS level, and returns a fixed phrase that carries the duration, or empty text when the
     * level is under 0.015. A real transcription would return the spoken words.
     */
    fun transcribe(wav: ByteArray): JSONObject {
        if (wav.size > 4_000_000) throw Fail(413, "AUDIO_TOO_LARGE", "صدا بیش از اندازه بزرگ است.")
        if (wav.size < 12 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || String(wav, 8, 4, Charsets.US_ASCII) != "WAVE") unsupported()
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var channels = 0
        var rate = 0
        var bits = 0
        var format = 0
        var data: IntRange? = null
        while (pos + 8 <= wav.size) {
            val id = String(wav, pos, 4, Charsets.US_ASCII)
            val size = b.getInt(pos + 4)
            val start = pos + 8
            if (size < 0) unsupported()
            if (id == "fmt " && size >= 16) {
                format = b.getShort(start).toInt()
                channels = b.getShort(start + 2).toInt()
                rate = b.getInt(start + 4)
                bits = b.getShort(start + 14).toInt()
            }
            if (id == "data") data = start until minOf(wav.size, start + size)
            pos = start + size + (size and 1)
        }
        val range = data ?: unsupported()
        if (format != 1 || channels < 1 || rate <= 0 || bits !in setOf(8, 16)) unsupported()
        val bytesPerSample = bits / 8
        val samples = (range.last - range.first + 1) / bytesPerSample
        var sum = 0.0
        for (i in 0 until samples) {
            val at = range.first + i * bytesPerSample
            val v = if (bits == 16) b.getShort(at) / 32768.0 else ((wav[at].toInt() and 0xFF) - 128) / 128.0
            sum += v * v
        }
        val seconds = samples.toDouble() / (rate * channels)
        val level = if (samples == 0) 0.0 else sqrt(sum / samples)
        val silent = level < 0.015
        val secs = String.format(Locale.ROOT, "%.1f", seconds)
        return obj(
            "text" to if (silent) "" else "پیام صوتی $secs ثانیه‌ای",
            "seconds" to secs.toDouble(), "silent" to silent, "level" to Math.round(level * 1000) / 1000.0,
        )
    }
}

// ---- what a new user starts with ----------------------------------------------------------------

internal object Seeds {
    private val titles = listOf(
        "خرید گوشی سامسونگ A55", "سفارش شام از اسنپ‌فود", "رزرو بلیت قطار مشهد", "پیدا کردن ارزان‌ترین هدفون",
        "پیگیری سفارش دیجی‌کالا", "درخواست اسنپ به فرودگاه", "مقایسهٔ قیمت لپ‌تاپ", "خرید هدیهٔ تولد",
        "خرید هفتگی از اسنپ‌مارکت", "آپارتمان اجاره‌ای در دیوار", "خرید کتاب از باسلام", "ارسال بسته با اسنپ‌باکس",
        "تمدید اشتراک اینترنت", "خرید کفش ورزشی", "رزرو هتل در اصفهان", "پیدا کردن تعمیرکار یخچال",
        "خرید قهوه‌ساز", "سفارش گل برای مامان", "خرید شارژ سیم‌کارت", "پیگیری مرجوعی دیجی‌کالا",
        "درخواست تپسی به دانشگاه", "مقایسهٔ قیمت تلویزیون", "خرید لوازم‌التحریر", "سفارش دارو",
        "خرید کولر گازی",
    )
    private val kinds = listOf("search", "open", "read")
    private val failures = listOf("SITE_DOWN", "SITE_BLOCKED", "PLACEMENT_OUTCOME_UNKNOWN", "BROWSER_TIMEOUT")

    fun newUser(phone: String): User {
        val u = User(Db.id("user"), phone)
        Db.users[u.id] = u
        Db.byPhone[phone] = u
        val at = now()

        Agents.create(u, obj("name" to "خریدیار", "icon" to "🛒", "instructions" to "ارزان‌ترین گزینه را پیدا کن.", "sites" to arr(listOf("digikala.com", "torob.com"))))

        titles.forEachIndexed { i, title ->
            val created = at.minusHours((25L - i) * 3)
            val state = when {
                i == 24 -> "ask"
                i == 23 -> "run"
                i == 22 -> "placing"
                i == 21 -> "ok"
                i % 7 == 3 -> "fail"
                i % 9 == 5 -> "cancel"
                else -> "done"
            }
            val t = Tasks.create(u, title, state, created)
            val count = if (i == 23) 25 else 2 + i % 3
            for (k in 0 until count) {
                val failed = state == "fail" && k == count - 1
                Tasks.step(t, kinds[k % 3], if (failed) "failed" else "ok", created.plusSeconds(20L * (k + 1)))
            }
            if (state == "fail") t.failureCode = failures[i % failures.size]
            if (state == "ask") {
                t.question = obj(
                    "id" to UUID.nameUUIDFromBytes("task-${t.id}".toByteArray()).toString(),
                    "prompt" to "کدام رنگ را می‌خواهی؟",
                    "choices" to arr(listOf(obj("id" to "black", "label" to "مشکی"), obj("id" to "white", "label" to "سفید"), obj("id" to "blue", "label" to "آبی"))),
                )
            }
        }

        Home.add(
            u, "طلا و ارز", "coin", "amber", "💰",
            listOf(
                Home.metric(
                    Home.item("طلای ۱۸ عیار", 4_850_000, "تومان", 1.2, "هر گرم"),
                    Home.item("دلار", 92_300, "تومان", -0.4),
                    Home.item("سکهٔ امامی", 61_200_000, "تومان", 0.8),
                ),
                Home.spark("دلار در هفت روز", 91.2, 91.8, 92.0, 91.5, 92.4, 92.1, 92.3),
                Home.text("قیمت‌ها آزمایشی‌اند."),
            ),
        )
        Home.add(
            u, "کارهای امروز", "check", "green", "✅",
            listOf(
                Home.progress("انجام‌شده", 3.0, 5.0, "tasks"),
                Home.list(
                    "planner",
                    Home.row("خرید نان", "۱۸:۳۰", "", "https://www.digikala.com/"),
                    Home.row("جلسهٔ تیم", "۱۰:۰۰", "گذشته", "https://meet.google.com/", "مرور کارهای هفته"),
                    Home.row("تمدید اینترنت", "امروز", "۲۵۰٬۰۰۰", ""),
                ),
                Home.text("دو کار مانده است."),
            ),
        )
        Home.add(
            u, "هوای تهران", "cloud", "blue", "⛅",
            listOf(
                Home.metric(Home.item("دما", 24, "°C", 2.0, "آفتابی"), Home.item("رطوبت", 31, "%")),
                Home.spark("دمای امروز", 17.0, 19.0, 22.0, 24.0, 25.0, 23.0),
                Home.text("آسمان صاف؛ عصر باد ملایم."),
            ),
            art = listOf(
                Home.shape("M30 40a18 18 0 1 1 36 0a18 18 0 1 1 -36 0z", fill = "#FFD54F", to = "#FF8F00", opacity = 0.95),
                Home.shape("M20 78h48a12 12 0 0 0 0 -24a16 16 0 0 0 -30 -4a12 12 0 0 0 -18 28z", fill = "#E3F2FD", stroke = "#4732C9", width = 1.5),
                Home.shape("M10 92h80", stroke = "#5F6B7A", width = 2.0, opacity = 0.6),
            ),
        )
        u.suggestion = obj(
            "id" to Db.id("suggestion"), "reason" to "چون زیاد دربارهٔ فوتبال می‌پرسی.",
            "panel" to obj("title" to "اخبار ورزشی", "icon" to "sport", "accent" to "rose"),
        )

        // This week runs Saturday..Friday (as the app counts it); the other days nearest today first.
        val today = LocalDate.now(TEHRAN)
        val saturday = today.minusDays(((today.dayOfWeek.value - DayOfWeek.SATURDAY.value + 7) % 7).toLong())
        val others = (0L..6L).map { saturday.plusDays(it) }.filter { it != today }
            .sortedWith(compareBy({ it.isBefore(today) }, { abs(it.toEpochDay() - today.toEpochDay()) }))
        Planner.add(u, false, today, "جلسهٔ تیم", "مرور کارهای هفته", 600, 60)
        Planner.add(u, false, today, "خرید نان", "", 1110, 15)
        Planner.add(u, false, others[0], "دندان‌پزشکی", "دکتر رضایی", 960, 45)
        Planner.add(u, false, others[1], "روز درختکاری (تقویم)", "", 0, 1440, editable = false)
        Planner.add(u, false, others[2], "تولد مریم", "کیک یادت نرود", 1200, 120)
        // The weekly class takes the first weekday ahead that is still free, so that even on a Friday
        // evening (nothing left in this week) a new user has an event within two days to be reminded of.
        val taken = (listOf(today) + others.take(3)).map { it.dayOfWeek }
        val weekly = (1L..7L).map { today.plusDays(it) }.first { it.dayOfWeek !in taken }
        Planner.add(u, true, weekly.minusWeeks(2), "کلاس زبان", "هر هفته", 1140, 90)

        val personal = Category(Db.id("category"), u.id, "شخصی", "blue").also { Db.categories[it.id] = it }
        val work = Category(Db.id("category"), u.id, "کار", "green").also { Db.categories[it.id] = it }
        fun note(title: String, html: String, cat: Category, pinned: Boolean = false) =
            Note(Db.id("note"), u.id, title, html).also { it.category = cat.id; it.pinned = pinned; Db.notes[it.id] = it }
        note("فهرست خرید", "<ul><li>نان</li><li>شیر</li><li>پنیر</li></ul>", personal, pinned = true)
        note("ایده‌های سفر", "<p>شمال یا اصفهان؟</p><p>بودجه: ۲۰ میلیون</p>", personal)
        note("جلسهٔ دوشنبه", "<p>دستور جلسه: <b>بودجه</b> و زمان‌بندی</p>", work)
        note("کتاب‌هایی که باید خواند", "<p>صد سال تنهایی &amp; بوف کور</p>", work)
        return u
    }
}
