/*
 * Stand-in backend, part 2: chat sessions, messages, images, runs with their event streams, the
 * phone-browser relay, and custom agents. See StubBackend.kt for the overview and trigger words.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject

internal class Msg(val id: Long, val role: String, val content: String, val imageId: Long?, val at: OffsetDateTime) {
    fun json() = obj("id" to id, "role" to role, "content" to content, "image_id" to imageId, "created_at" to iso(at))
}

internal class Session(val id: Long, override val owner: Long, var title: String, val primary: Boolean, val agent: JSONObject?) : Owned {
    var deleted = false
    val created: OffsetDateTime = now()
    val messages = ArrayList<Msg>()
    val runs = ArrayList<Run>()
    fun json() = obj("id" to id, "title" to title, "is_primary" to primary, "agent" to agent, "created_at" to iso(created))
}

internal class Image(val id: Long, override val owner: Long, val bytes: ByteArray) : Owned

internal class Exchange(val id: UUID, val operation: String, val site: String, val arguments: JSONObject) {
    var token: String? = null
    var observation: JSONObject? = null
}

internal class Run(
    val id: Long, override val owner: Long, val session: Session, val text: String, val imageId: Long?,
    val clientId: String, val userMessageId: Long,
) : Owned {
    /** The event log; an event's id is its index + 1. */
    val events = ArrayList<Pair<String, String>>()
    var state = "running" // running | done | failed | cancelled
    val live get() = state == "running"
    var browser = false
    var exchange: Exchange? = null
    var task: Task? = null
    val notes = ArrayList<String>()
    val partial = StringBuilder()
}

internal class Agent(val id: Long, override val owner: Long, var name: String, var icon: String, var instructions: String, var sites: List<String>) : Owned {
    fun json() = obj("id" to id, "name" to name, "icon" to icon, "instructions" to instructions, "sites" to arr(sites))
}

internal class Stopped : RuntimeException()

internal object Chat {
    private const val NEW_TITLE = "گفتگوی جدید"

    fun live(u: User, id: String): Session = Db.sessions.mine(id, u).takeIf { !it.deleted } ?: notFound()

    fun sessions(u: User, before: String?): JSONObject {
        val all = Db.sessions.values.filter { it.owner == u.id && !it.deleted }.sortedByDescending { it.id }
        val (page, next) = pageBefore(all, before) { it.id }
        return obj("results" to arr(page.map { it.json() }), "next_before" to next)
    }

    fun primary(u: User): Session = u.primary?.let { Db.sessions[it] } ?: Session(Db.id("session"), u.id, "گفتگوی اصلی", true, null)
        .also { Db.sessions[it.id] = it; u.primary = it.id }

    fun create(u: User, j: JSONObject): JSONObject {
        val title = j.str("title")?.trim().orEmpty().ifEmpty { NEW_TITLE }.take(80)
        val agent = j.idOrNull("agent")?.let { Db.agents[it]?.takeIf { a -> a.owner == u.id } ?: bad("ایجنت پیدا نشد.") }
        val s = Session(Db.id("session"), u.id, title, false, agent?.let { obj("id" to it.id, "name" to it.name, "icon" to it.icon) })
        Db.sessions[s.id] = s
        return s.json()
    }

    fun delete(u: User, id: String): JSONObject {
        val s = live(u, id)
        if (s.primary) bad("گفتگوی اصلی حذف نمی‌شود.")
        s.runs.filter { it.live }.forEach { cancel(it) }
        s.deleted = true
        return obj()
    }

    fun restore(u: User, id: String): JSONObject = Db.sessions.mine(id, u).also { it.deleted = false }.json()

    fun messages(u: User, id: String, before: String?): JSONObject {
        val s = live(u, id)
        val b = before?.let { it.toLongOrNull() ?: bad("before نامعتبر است.") }
        val rest = s.messages.filter { b == null || it.id < b }
        val page = rest.takeLast(PAGE)
        return obj("results" to arr(page.map { it.json() }), "next_before" to if (rest.size > PAGE) page.first().id else null)
    }

    fun addMessage(s: Session, role: String, content: String, imageId: Long? = null): Msg =
        Msg(Db.id("message"), role, content, imageId, now()).also { s.messages += it }

    fun upload(r: Req): JSONObject {
        val u = r.user
        val type = r.ex.requestHeaders.getFirst("Content-Type").orEmpty().lowercase()
        val b = r.body
        if (!type.startsWith("image/jpeg")) throw Fail(400, "IMAGE_UNSUPPORTED", "فقط JPEG پذیرفته می‌شود.")
        if (b.size > 10_000_000) throw Fail(413, "IMAGE_TOO_LARGE", "تصویر بزرگ‌تر از ۱۰ مگابایت است.")
        if (b.size < 3 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) throw Fail(400, "IMAGE_UNSUPPORTED", "این فایل JPEG نیست.")
        val img = Image(Db.id("image"), u.id, b)
        Db.images[img.id] = img
        return obj("id" to img.id, "size" to b.size)
    }

    fun submit(u: User, sessionId: String, j: JSONObject): JSONObject {
        val s = live(u, sessionId)
        val clientId = j.str("client_id")?.trim().orEmpty()
        if (clientId.isEmpty() || clientId.length > 64) bad("client_id لازم است.")
        s.runs.firstOrNull { it.clientId == clientId }?.let { return obj("id" to it.id, "user_message_id" to it.userMessageId, "state" to it.state) }
        if (s.runs.any { it.live }) bad("این گفتگو هنوز یک کار در حال اجرا دارد.")
        val content = j.str("content")?.trim().orEmpty()
        val imageId = j.idOrNull("image_id")?.also { Db.images.mine(it.toString(), u) }
        if (content.isEmpty() && imageId == null) bad("پیام خالی است.")
        if (content.length > 4000) bad("پیام بلندتر از ۴۰۰۰ نویسه است.")
        if (!s.primary && s.title == NEW_TITLE && s.messages.isEmpty() && content.isNotEmpty()) s.title = content.take(40)
        val m = addMessage(s, "user", content, imageId)
        val run = Run(Db.id("run"), u.id, s, content, imageId, clientId, m.id)
        Db.runs[run.id] = run
        s.runs += run
        workers.execute { Script(run).play() }
        return obj("id" to run.id, "user_message_id" to m.id, "state" to run.state)
    }

    /** Inside the lock: appends one event to a live run and wakes its readers. */
    fun emit(run: Run, type: String, data: JSONObject) {
        if (!run.live) throw Stopped()
        run.events += type to data.toString()
        if (type == "delta") run.partial.append(data.getString("text"))
        wakeAll()
    }

    /** Inside the lock: the terminal event; the run's task follows it. */
    fun end(run: Run, type: String, data: JSONObject) {
        emit(run, type, data)
        run.state = when (type) { "done" -> "done"; "failed" -> "failed"; else -> "cancelled" }
        run.exchange = null
        run.task?.let { t ->
            t.liveRun = null
            t.liveOp = ""
            if (t.state !in Tasks.FINAL) {
                when (type) {
                    "done" -> Tasks.move(t, "done")
                    "failed" -> Tasks.move(t, "fail", data.optString("code"))
                    else -> Tasks.move(t, "cancel")
                }
            } else {
                Tasks.move(t, t.state, t.failureCode)
            }
        }
        wakeAll()
    }

    fun cancel(run: Run): JSONObject {
        if (run.live) {
            val text = run.partial.toString()
            val data = obj("code" to "TURN_CANCELLED")
            if (text.isNotBlank()) data.put("text", text).put("message_id", addMessage(run.session, "assistant", text).id)
            end(run, "cancelled", data)
        }
        return obj("id" to run.id, "state" to run.state)
    }

    fun note(run: Run, j: JSONObject): JSONObject {
        if (!run.live) throw Fail(409, "RUN_NOT_ACTIVE", "این کار دیگر در حال اجرا نیست.")
        val content = j.str("content")?.trim().orEmpty()
        if (content.isEmpty() || content.length > 4000) bad("یادداشت خالی یا بیش از اندازه بلند است.")
        val m = addMessage(run.session, "user", content)
        run.notes += content
        wakeAll()
        return obj("message_id" to m.id)
    }

    fun active(u: User, sessionId: String): JSONObject {
        val run = live(u, sessionId).runs.lastOrNull { it.live } ?: return obj("run" to null)
        val pending = run.exchange?.takeIf { it.observation == null }
        return obj(
            "run" to obj(
                "id" to run.id, "browser" to run.browser, "state" to run.state,
                "recovery_cursor" to if (run.browser) run.events.size.toLong() else null,
                "recovery_pending_exchange" to pending?.id?.toString(),
            ),
        )
    }

    /** Streams a run's events after [cursor]; ends after the terminal event or when [token] dies. */
    fun follow(ex: HttpExchange, run: Run, cursor: Long, token: String?) {
        var sent = cursor
        while (true) {
            var batch: List<Pair<String, String>> = emptyList()
            var ended = false
            var valid = true
            locked {
                awaitWhile(KEEPALIVE_MS) { run.events.size <= sent && run.live && Auth.valid(token) }
                if (sent < run.events.size) batch = run.events.subList(sent.toInt(), run.events.size).toList()
                ended = !run.live
                valid = Auth.valid(token)
            }
            if (batch.isEmpty()) {
                if (ended || !valid) return
                ex.push(": keep-alive\n\n")
                continue
            }
            for ((type, data) in batch) ex.push(frame(++sent, type, data))
            if (!valid) return
        }
    }

    fun claim(run: Run, exchangeId: String): JSONObject {
        if (!run.live) throw Fail(409, "RUN_NOT_ACTIVE", "این کار دیگر در حال اجرا نیست.")
        val ex = run.exchange?.takeIf { it.id.toString() == exchangeId } ?: notFound()
        if (ex.observation != null) conflict("این درخواست مرورگر پاسخ گرفته است.")
        ex.token = randomToken(18)
        return obj(
            "exchange_id" to ex.id.toString(), "operation" to ex.operation, "site" to ex.site,
            "arguments" to JSONObject(ex.arguments.toString()), "claim_token" to ex.token,
            "expires_at" to iso(now().plusSeconds(60)),
        )
    }

    fun observe(run: Run, exchangeId: String, j: JSONObject): JSONObject {
        if (!run.live) throw Fail(409, "RUN_NOT_ACTIVE", "این کار دیگر در حال اجرا نیست.")
        val ex = run.exchange?.takeIf { it.id.toString() == exchangeId } ?: notFound()
        if (ex.observation != null) conflict("این درخواست مرورگر پاسخ گرفته است.")
        if (ex.token == null || j.str("claim_token") != ex.token) conflict("claim_token نادرست است.")
        ex.observation = j.optJSONObject("observation") ?: bad("observation باید یک شیء JSON باشد.")
        wakeAll()
        return obj("accepted" to true)
    }
}

/** What one run does; runs on a worker thread, touching state only inside the lock. */
internal class Script(private val run: Run) {
    private val t = run.text.lowercase()
    private fun has(vararg words: String) = words.any { it in t }
    private val user: User get() = Db.users[run.owner] ?: throw Stopped()

    fun play() {
        try {
            steps()
        } catch (_: Stopped) {
        } catch (e: Exception) {
            e.printStackTrace()
            locked { if (run.live) Chat.end(run, "failed", obj("code" to "INTERNAL_ERROR")) }
        }
    }

    private fun emit(type: String, data: JSONObject) = locked { Chat.emit(run, type, data) }
    private fun pause(times: Int = 1) = Thread.sleep(STEP_MS * times)

    /** Waits (in the lock) until [done]; false on timeout; a run that ended meanwhile stops the script. */
    private fun waitFor(done: () -> Boolean): Boolean = locked {
        awaitWhile(WAIT_MS) { run.live && !done() }
        if (!run.live) throw Stopped()
        done()
    }

    private fun failWith(code: String) = locked { if (run.live) Chat.end(run, "failed", obj("code" to code)) }

    private fun steps() {
        val said = ArrayList<String>()
        val words = run.text.split(Regex("\\s+")).filter { it.isNotBlank() }
        said += if (run.text.isEmpty()) "پاسخ آزمایشی: پیامت فقط یک تصویر بود." else
            "پاسخ آزمایشی به «${run.text.take(80)}»: ${words.size} کلمه و ${run.text.length} نویسه."
        run.imageId?.let { id -> locked { Db.images[id]?.bytes?.size }?.let { said += "تصویر $it بایتی هم رسید." } }
        run.session.agent?.let { said += "(از طرف ایجنت ${it.optString("name")})" }
        pause()
        emit("stage", obj("stage" to "thinking"))

        val question = has("question", "سوال", "سؤال", "cart", "سبد")
        val browser = has("browser", "مرورگر")
        val task = if (question || browser || has("task", "تسک")) locked {
            Tasks.create(user, "کار گفتگو: " + run.text.take(40), "run").also {
                Tasks.step(it, "search", "ok")
                it.liveRun = run.id
                run.task = it
            }
        } else null
        task?.let { said += "تسک #${it.id} ثبت شد." }

        if (has("products", "product", "محصول")) {
            pause()
            emit("stage", obj("stage" to "searching"))
            val products = products()
            emit("products", obj("heading" to "نتیجه‌های «${query()}»".take(60), "compare" to has("compare", "مقایسه"), "products" to arr(products)))
            said += "${products.size} محصول پیدا شد."
        }
        val drawn = if (has("artwork", "تصویر اختصاصی")) locked { Home.drawArt(user, run.text) } else null
        if (drawn != null) {
            said += "تصویر پنل «${drawn.json.getString("title")}» کشیده شد."
        } else if (has("panel", "پنل")) {
            pause()
            val p = locked { Home.panelFromChat(user, run.text) }
            emit("panel_created", obj("panel_id" to p.id, "title" to p.json.getString("title")))
            said += "پنل «${p.json.getString("title")}» ساخته شد."
        }
        if (has("card void")) {
            pause()
            emit("card_void", obj())
        }
        if (browser && task != null) {
            // The operation the turn names: a takeover, a sign-in or payment card, a confirmed click,
            // the phone's location, a ride watch, a site's API, else a read.
            val (operation, arguments) = when {
                has("handoff", "تحویل") -> "handoff" to obj("reason" to "captcha")
                has("signin", "ورود") -> "signin" to obj(
                    "fields" to arr(listOf(obj("ref" to "e1", "kind" to "phone"))), "submit" to "e2", "label" to "ادامه",
                )
                has("confirm", "تأیید") -> "click" to obj("ref" to "e2", "label" to "ثبت سفارش", "confirm" to true)
                has("pay", "پرداخت") -> "pay" to obj(
                    "fields" to arr(listOf("card", "month", "year", "cvv2").mapIndexed { i, kind -> obj("ref" to "e${i + 1}", "kind" to kind) }),
                    "submit" to "e5", "label" to "پرداخت",
                )
                has("location", "موقعیت") -> "location" to obj()
                has("wait", "راننده") -> "wait_ride" to obj()
                has("box", "باکس") -> "site_api" to obj(
                    "endpoint" to if (has("order", "سفارش")) "snappbox.order" else "snappbox.price",
                    "params" to obj(
                        "origin" to obj("lat" to 35.7, "lng" to 51.4), "destination" to obj("lat" to 35.8, "lng" to 51.43),
                        "category" to "bike", "origin_label" to "ونک", "destination_label" to "تجریش",
                    ).apply { if (has("order", "سفارش")) put("pricing_id", "P1").put("total_fare", 1200000) },
                )
                has("ride", "سفر") -> "site_api" to obj("endpoint" to "tapsi.price", "params" to obj(
                    "origin" to obj("lat" to 35.7, "lng" to 51.4), "destination" to obj("lat" to 35.75, "lng" to 51.45),
                ))
                else -> "read" to obj("url" to "https://www.digikala.com/")
            }
            val ex = Exchange(UUID.randomUUID(), operation, "digikala", arguments)
            locked {
                run.browser = true
                run.exchange = ex
                task.liveOp = operation
                Tasks.move(task, task.state)
            }
            pause()
            emit("stage", obj("stage" to "browsing"))
            emit("browser_call", obj("exchange_id" to ex.id.toString(), "operation" to ex.operation, "site" to ex.site))
            if (!waitFor { ex.observation != null }) return failWith("BROWSER_TIMEOUT")
            val seen = locked {
                val o = ex.observation!!
                run.exchange = null
                task.liveOp = ""
                Tasks.step(task, operation, if (o.has("error")) "failed" else "ok")
                o
            }
            said += when {
                seen.has("error") -> "مرورگر گوشی خطا داد: ${seen.optString("error")}."
                seen.has("lat") -> "موقعیت گوشی: ${seen.optDouble("lat")}، ${seen.optDouble("lon")} ${seen.optString("area")}".trim() + "."
                seen.has("title") -> "مرورگر گوشی صفحهٔ «${seen.optString("title").take(60)}» را خواند."
                else -> "مرورگر گوشی پاسخ داد (${seen.length()} فیلد: ${seen.keys().asSequence().joinToString(", ")})."
            }
        }
        if (question && task != null) {
            val cart = has("cart", "سبد")
            val q = locked { Tasks.ask(task, cart) }
            pause()
            emit(
                "task_question",
                obj(
                    "task_id" to task.id, "question_id" to q.getString("id"), "prompt" to q.getString("prompt"),
                    "pick" to 1, "cart" to cart, "choices" to q.getJSONArray("choices"),
                ),
            )
            if (!waitFor { task.state != "ask" }) {
                locked { if (run.live) Tasks.move(task, "fail", "USER_ANSWER_TIMEOUT") }
                return failWith("USER_ANSWER_TIMEOUT")
            }
            pause()
            emit("stage", obj("stage" to "thinking"))
            said += "انتخاب تو: ${locked { task.answer?.optString("summary") }.orEmpty()}."
        }
        if (has("fail", "خطا")) {
            pause()
            return failWith("RUN_FAILED")
        }

        val answer = said.joinToString(" ").split(' ')
        answer.chunked(maxOf(1, (answer.size + 2) / 3)).forEachIndexed { i, chunk ->
            pause()
            emit("delta", obj("text" to (if (i == 0) "" else " ") + chunk.joinToString(" ")))
        }
        pause()
        locked {
            if (!run.live) throw Stopped()
            if (run.notes.isNotEmpty()) {
                Chat.emit(run, "delta", obj("text" to " یادداشت‌هایت هم رسید: " + run.notes.joinToString("، ") { "«${it.take(60)}»" }))
            }
            val text = run.partial.toString()
            Chat.end(run, "done", obj("text" to text, "message_id" to Chat.addMessage(run.session, "assistant", text).id))
        }
    }

    private fun toman(v: Long) = String.format(Locale.ROOT, "%,d تومان", v)

    private fun query() = run.text.replace(Regex("(?i)products?|compare|محصولات|محصول|مقایسه"), " ")
        .replace(Regex("\\s+"), " ").trim().ifEmpty { "کالا" }.take(40)

    private fun products(): List<JSONObject> {
        val q = query()
        val seed = abs(run.text.hashCode() % 1000)
        val enc = URLEncoder.encode(q, UTF_8)
        val shops = listOf(
            Triple("دیجی‌کالا", "https://www.digikala.com/search/?q=$enc", "https://dkstatics-public.digikala.com/digikala-products/stub-1.jpg"),
            Triple("ترب", "https://torob.com/search/?query=$enc", "https://image.torob.com/base/images/stub-2.jpg"),
            Triple("باسلام", "https://basalam.com/search?q=$enc", "https://statics.basalam.com/public/stub-3.jpg"),
            Triple("دیوار", "https://divar.ir/v/$enc/divar-${"%04d".format(seed)}", "https://s100.divarcdn.com/static/stub-4.jpg"),
        )
        return shops.mapIndexed { i, (store, url, image) ->
            val price = 500_000L + (seed + i * 137) * 10_000L
            obj(
                "title" to "$q — مدل ${i + 1}", "price" to toman(price), "old_price" to toman(price * 11 / 10),
                "discount_percent" to 9, "image_url" to image, "rating" to 3.5 + 0.4 * i, "rating_count" to seed + 10 * i,
                "specs" to arr(listOf("فروشگاه: $store", "کد ${seed + i}")), "store" to store, "url" to url,
                "badge" to if (i == 0) "پیشنهاد" else "",
            )
        }
    }
}

internal object Agents {
    fun list(u: User) = obj("results" to arr(Db.agents.values.filter { it.owner == u.id }.sortedBy { it.id }.map { it.json() }))

    fun create(u: User, j: JSONObject): JSONObject {
        val a = Agent(Db.id("agent"), u.id, "", "", "", emptyList())
        apply(a, j, creating = true)
        Db.agents[a.id] = a
        return a.json()
    }

    fun patch(a: Agent, j: JSONObject): JSONObject {
        apply(a, j, creating = false)
        return a.json()
    }

    fun apply(a: Agent, j: JSONObject, creating: Boolean) {
        val name = j.str("name")?.trim()
        if (creating || name != null) {
            if (name.isNullOrEmpty() || name.length > 60) bad("نام ایجنت لازم است (تا ۶۰ نویسه).")
            a.name = name
        }
        j.str("icon")?.let { a.icon = it.trim().take(40) }
        j.str("instructions")?.let { if (it.length > 4000) bad("دستورها بیش از ۴۰۰۰ نویسه است."); a.instructions = it }
        if (j.has("sites")) {
            val list = j.optJSONArray("sites") ?: bad("sites باید فهرست باشد.")
            val sites = (0 until list.length()).map { list.opt(it) as? String ?: bad("هر سایت باید متن باشد.") }
                .map { it.trim() }.filter { it.isNotEmpty() }
            if (sites.size > 20 || sites.any { it.length > 200 }) bad("فهرست سایت‌ها بیش از اندازه است.")
            a.sites = sites
        }
    }
}
