/*
 * This is a stand-in for the app's backend: in-memory, loopback only (127.0.0.1), for the start
 * command and the tests. It is not the product's server; it keeps real state per user (nothing is
 * canned) but forgets everything when the JVM ends. JDK HttpServer + org.json + kotlin-stdlib only.
 *
 * Start: StubBackend.ensure(port) (idempotent; returns quietly when the port is already bound, e.g.
 * by this stand-in loaded in another class loader), or run StubBackend.main / StubBackendKt.main
 * with the port as args[0] (default 18731). Point the app's API base URL at http://127.0.0.1:<port>/.
 * Knobs (system properties): stub.stepMs (pause between run events, default 120),
 * stub.accessTtlSeconds (access-token lifetime, default 900), stub.keepAliveMs (event-stream
 * keep-alive comment interval, default 10000), stub.waitMs (how long a run waits for an answer or a
 * browser observation, default 480000: it then fails with USER_ANSWER_TIMEOUT / BROWSER_TIMEOUT,
 * before the app's own 540 s follow limit).
 *
 * Transport: JSON in and out; a failure is non-2xx with {"error":{"code","message"}}. Every
 * api/v1 call except otp/request, otp/verify, token/refresh and prayer/times needs "Authorization: Bearer
 * <access>"; a missing, unknown, expired or revoked access token answers 401 AUTH_REQUIRED. The
 * access token is a JWT (HS256, random key per JVM) whose payload holds user_id, iat, exp, jti. A
 * refused refresh token answers 401 AUTH_INVALID_TOKEN. Refresh rotates the pair (the old refresh
 * token dies); logout revokes the refresh token it is given and the access token it is sent with.
 * OTP codes are 5 random digits, printed as "[stub] OTP for <phone>: <code>", valid 5 minutes,
 * single use; a wrong code is 400 OTP_INVALID, none/expired is 400 OTP_EXPIRED, the 5th wrong try
 * is 429 OTP_ATTEMPTS_EXCEEDED. Phones are normalised (Persian digits, +98/0098/98 -> 0) so one
 * user per phone; user ids are 1, 2, ...
 * Event streams (agent/runs/{id}/events/ and notify/stream/) answer text/event-stream with frames
 * "id:/event:/data:" + blank line; ids run Last-Event-ID+1, +2, ... with no gaps; ": keep-alive"
 * comments fill quiet time; a stream closes itself when its access token stops being valid, so
 * the client reconnects, gets 401 and refreshes. A run's stream replays from Last-Event-ID and
 * ends after the terminal frame (done/failed/cancelled). The notify stream numbers its frames per
 * connection: the first frame is always "event: sync" (catch up on what was missed while away),
 * then one "event: sync" whenever any of the user's tasks changed.
 *
 * Admin endpoints (no auth; the app never calls them):
 *   GET  /stub/health                      -> {"ok":true}
 *   GET  /stub/otp?phone=...               -> {"code":"12345"} last code made for that phone (404 if none)
 *   POST /stub/expire                      -> {"expired":n} every current access token becomes invalid
 *                                             (drives the 401 -> refresh -> retry path; open streams close)
 *   POST /stub/tasks/{id}/state {"state":"done"[,"failure_code":"SITE_DOWN"]} -> the job; moves a task
 *                                             to placing|ok|run|ask|done|fail|cancel and wakes the
 *                                             owner's notify stream with event: sync
 *   POST /stub/reset                       -> {} forget every user and everything they own
 *   POST /stub/offline {"offline":true|false} -> {"offline":b} while on, every other call is cut off
 *                                             unanswered, as if the backend could not be reached
 *
 * Chat runs are not a language model: a run answers from its turn's own text. It sends
 * stage {stage:"thinking"}, then whatever the trigger words below ask for, then the answer (which
 * quotes the turn and counts its words) in a few delta chunks, then done {text, message_id} (the
 * assistant message is stored in the session). Notes sent to a live run are stored as user
 * messages and acknowledged in a last delta. Trigger words (case-insensitive, anywhere in the text):
 *
 *   | word(s)                    | what the run does                                                   |
 *   |----------------------------|---------------------------------------------------------------------|
 *   | products, محصول            | products event: 4 items (digikala/torob/basalam/divar https urls)   |
 *   | compare, مقایسه            | with products: compare = true                                       |
 *   | artwork, تصویر اختصاصی     | draws art (one shape) for the user's panel whose title is in «»      |
 *   | panel, پنل                 | otherwise creates a home panel from the text; panel_created         |
 *   |                            | {panel_id,title}                                                    |
 *   | card void                  | card_void {}                                                        |
 *   | browser, مرورگر            | task (state run, live op "read") + browser_call {exchange_id,       |
 *   |                            | operation:"read", site:"digikala"}; waits for claim + observation   |
 *   |                            | (active run then reports browser/recovery_cursor/pending exchange)  |
 *   | with handoff, تحویل        | the call is "handoff" {reason:"captcha"} instead                    |
 *   | with signin, ورود          | "signin" {fields:[{ref:"e1",kind:"phone"}], submit:"e2", label}     |
 *   | with confirm, تأیید        | "click" {ref:"e2", label:"ثبت سفارش", confirm:true}                 |
 *   | with pay, پرداخت           | "pay" {fields: card, month, year, cvv2 (e1-e4), submit:"e5", label} |
 *   | with location, موقعیت      | "location" {}                                                       |
 *   | with wait, راننده          | "wait_ride" {} (after a ride: watches it)                           |
 *   | with box, باکس             | "site_api" {endpoint:"snappbox.price", params:{origin, destination, |
 *   |                            | category:"bike", origin_label, destination_label}}                  |
 *   | with box order, باکس سفارش | the same as "snappbox.order", with pricing_id "P1", total_fare      |
 *   | with ride, سفر             | "site_api" {endpoint:"tapsi.price", params:{origin, destination}}   |
 *   | question, سوال, سؤال       | task in state ask + task_question (3 choices, pick 1); the run waits |
 *   |                            | until the task is answered (then run -> done) or cancelled          |
 *   | cart, سبد                  | like question but a cart question (cart:true, quantities)           |
 *   | fail, خطا                  | ends with failed {code:"RUN_FAILED"} (its task, if any -> fail)     |
 *   | task, تسک                  | creates a task (run, with steps) that turns done when the run ends  |
 *
 * Cancel (runs/{id}/cancel/) ends a live run with cancelled {code:"TURN_CANCELLED"[, text,
 * message_id of the saved partial answer]} and answers {state}; a second run in a session while one
 * is live is refused with 400 VALIDATION_FAILED; notes to an ended run are 409 RUN_NOT_ACTIVE.
 *
 * Seeded for every new user: the primary chat (made on first use), 1 agent, 25 tasks (ids
 * ascending with age; newest first in the list, 20 per page; the newest is in state ask with a
 * 3-choice question, then run (25 steps, so steps page too), placing, ok, and older ones done /
 * fail / cancel, each with 2-4 steps), 3 panels (gold/currency: metric+spark+text; today: progress
 * +list+text; weather: metric+spark+text with art shapes), panel preferences with suggestions on and
 * one suggestion (accept -> a new panel), planner (Asia/Tehran dates, week Saturday..Friday): 2
 * events today, 2 more on other days of this week, 1 read-only calendar row, 1 weekly recurring
 * event on yet another weekday (the first one ahead); 2 note categories with 4 notes (one pinned);
 * notify preferences at the app's defaults.
 *
 * Speech: speech/transcribe/ takes a PCM WAV body and answers {text, seconds, silent, level}; text
 * names the length ("پیام صوتی 2.4 ثانیه‌ای") and is empty when the audio is silent (RMS < 0.015),
 * which is what the app treats as "nothing heard". A non-WAV body is 400 AUDIO_UNSUPPORTED_MEDIA.
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object StubBackend {
    private var server: HttpServer? = null

    /** Starts the stand-in on 127.0.0.1:[port] once; a port already bound means it is already up. */
    @JvmStatic
    @Synchronized
    fun ensure(port: Int) {
        if (server != null) return
        val s = try {
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 128)
        } catch (_: BindException) {
            return
        }
        s.executor = Executors.newCachedThreadPool(daemons("stub-http"))
        s.createContext("/") { Http.handle(it) }
        s.start()
        server = s
        println("[stub] backend on http://127.0.0.1:$port/")
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toIntOrNull() ?: 18731
        ensure(port)
        if (server == null) {
            System.err.println("[stub] port $port is already in use")
            return
        }
        CountDownLatch(1).await()
    }
}

fun main(args: Array<String>) = StubBackend.main(args)

// ---- shared plumbing ----------------------------------------------------------------------------

internal class Fail(val status: Int, val code: String, message: String, val extra: JSONObject? = null) :
    Exception(message)

internal fun bad(message: String): Nothing = throw Fail(400, "VALIDATION_FAILED", message)
internal fun notFound(): Nothing = throw Fail(404, "NOT_FOUND", "پیدا نشد.")
internal fun conflict(message: String): Nothing = throw Fail(409, "CONFLICT", message)

/** One lock guards all state; waiting streams and runs sleep on it and wake on any change. */
internal val LOCK = java.lang.Object()
internal inline fun <T> locked(block: () -> T): T = synchronized(LOCK) { block() }
internal fun wakeAll() = LOCK.notifyAll()

/** Wall-clock millis via java.time, so a sandbox that fakes System.currentTimeMillis call sites can't freeze it. */
internal fun wallMs(): Long = Instant.now().toEpochMilli()

/** Inside [locked]: waits up to [ms] while [idle] holds; false when it still holds at the end. */
internal fun awaitWhile(ms: Long, idle: () -> Boolean): Boolean {
    val until = wallMs() + ms
    while (idle()) {
        val left = until - wallMs()
        if (left <= 0) return false
        LOCK.wait(left)
    }
    return true
}

internal val STEP_MS = System.getProperty("stub.stepMs")?.toLongOrNull() ?: 120L
internal val ACCESS_TTL = System.getProperty("stub.accessTtlSeconds")?.toLongOrNull() ?: 900L
internal val KEEPALIVE_MS = System.getProperty("stub.keepAliveMs")?.toLongOrNull() ?: 10_000L
internal val WAIT_MS = System.getProperty("stub.waitMs")?.toLongOrNull() ?: 480_000L
internal const val PAGE = 20

internal fun daemons(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }
internal val workers: ExecutorService = Executors.newCachedThreadPool(daemons("stub-run"))
internal val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(daemons("stub-timer"))

internal val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")
private var lastNow: OffsetDateTime? = null
private val clock = Any()

/** Tehran time in milliseconds, strictly increasing, so every write gets a distinct updated_at. */
internal fun now(): OffsetDateTime = synchronized(clock) {
    var t = OffsetDateTime.now(TEHRAN).truncatedTo(ChronoUnit.MILLIS)
    lastNow?.let { if (!t.isAfter(it)) t = it.plus(1, ChronoUnit.MILLIS) }
    lastNow = t
    t
}

internal fun iso(t: OffsetDateTime): String = t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

internal fun obj(vararg kv: Pair<String, Any?>): JSONObject =
    JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

internal fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

/** A string field, or null when absent or JSON null (Android's optString would give "null"). */
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else opt(key)?.toString()

internal fun JSONObject.bool(key: String): Boolean? =
    if (!has(key)) null else opt(key) as? Boolean ?: bad("$key باید true یا false باشد.")

internal fun JSONObject.idOrNull(key: String): Long? =
    if (isNull(key)) null else (opt(key) as? Number)?.toLong() ?: opt(key).toString().toLongOrNull() ?: bad("$key نامعتبر است.")

internal val random = SecureRandom()
internal fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun randomToken(bytes: Int) = b64(ByteArray(bytes).also(random::nextBytes))

internal interface Owned { val owner: Long }

internal fun <T : Owned> Map<Long, T>.mine(id: String, u: User): T =
    id.toLongOrNull()?.let { get(it) }?.takeIf { it.owner == u.id } ?: notFound()

/** Newest-first paging by id: rows with id < before, [PAGE] of them, and the next cursor or null. */
internal fun <T> pageBefore(newestFirst: List<T>, before: String?, id: (T) -> Long): Pair<List<T>, Long?> {
    val b = before?.let { it.toLongOrNull() ?: bad("before نامعتبر است.") }
    val rest = if (b == null) newestFirst else newestFirst.filter { id(it) < b }
    val page = rest.take(PAGE)
    return page to (if (rest.size > PAGE) id(page.last()) else null)
}

// ---- state --------------------------------------------------------------------------------------

internal class User(val id: Long, val phone: String) {
    var displayName = "کاربر $id"
    /** Bumped on every change to one of this user's tasks; notify streams watch it. */
    var sync = 0L
    val prefs = obj(
        "always_on" to true, "event" to true, "ask" to true, "result" to true, "lead_minutes" to 10,
        "sound" to true, "vibrate" to true, "quiet_hours" to false,
    )
    var suggestionsEnabled = true
    var suggestion: JSONObject? = null
    val panelOrder = ArrayList<Long>()
    var primary: Long? = null
}

internal class Otp(val code: String, val expires: Long, var attempts: Int = 0)

internal object Db {
    private val ids = HashMap<String, Long>()
    fun id(kind: String): Long = ((ids[kind] ?: 0L) + 1).also { ids[kind] = it }

    val users = LinkedHashMap<Long, User>()
    val byPhone = HashMap<String, User>()
    val otps = HashMap<String, Otp>()
    val access = HashMap<String, Pair<Long, Long>>() // token -> (user id, exp epoch seconds)
    val refresh = HashMap<String, Long>()
    val sessions = HashMap<Long, Session>()
    val runs = HashMap<Long, Run>()
    val images = HashMap<Long, Image>()
    val tasks = HashMap<Long, Task>()
    val panels = HashMap<Long, Panel>()
    val events = HashMap<Long, PlanEvent>()
    val notes = HashMap<Long, Note>()
    val categories = HashMap<Long, Category>()
    val agents = HashMap<Long, Agent>()

    fun reset() {
        runs.values.filter { it.live }.forEach { it.state = "cancelled" }
        listOf(users, byPhone, otps, access, refresh, sessions, runs, images, tasks, panels, events, notes,
            categories, agents).forEach { (it as MutableMap<*, *>).clear() }
        ids.clear()
        wakeAll()
    }
}

// ---- auth ---------------------------------------------------------------------------------------

internal object Auth {
    private val key = ByteArray(32).also(random::nextBytes)

    fun normPhone(raw: String): String {
        val digits = buildString {
            for (c in raw.trim()) when (c) {
                in '0'..'9' -> append(c)
                in '\u06F0'..'\u06F9' -> append('0' + (c - '\u06F0'))
                in '\u0660'..'\u0669' -> append('0' + (c - '\u0660'))
            }
        }
        val p = when {
            digits.startsWith("0098") -> "0" + digits.drop(4)
            digits.startsWith("98") && digits.length == 12 -> "0" + digits.drop(2)
            digits.length == 10 && digits.startsWith("9") -> "0$digits"
            else -> digits
        }
        if (p.length !in 6..15) bad("شمارهٔ موبایل درست نیست.")
        return p
    }

    fun request(r: Req): JSONObject {
        val raw = r.json.str("phone") ?: bad("شمارهٔ موبایل لازم است.")
        val phone = normPhone(raw)
        val code = (10000 + random.nextInt(90000)).toString()
        Db.otps[phone] = Otp(code, wallMs() + 300_000)
        println("[stub] OTP for $raw: $code")
        return obj()
    }

    fun verify(r: Req): JSONObject {
        val phone = normPhone(r.json.str("phone") ?: bad("شمارهٔ موبایل لازم است."))
        val code = normDigits(r.json.str("code").orEmpty())
        val otp = Db.otps[phone]
        if (otp == null || otp.expires < wallMs()) {
            Db.otps.remove(phone)
            throw Fail(400, "OTP_EXPIRED", "کدی برای این شماره معتبر نیست؛ دوباره کد بگیر.")
        }
        if (otp.code != code) {
            otp.attempts++
            if (otp.attempts >= 5) {
                Db.otps.remove(phone)
                throw Fail(429, "OTP_ATTEMPTS_EXCEEDED", "تلاش‌ها زیاد شد؛ دوباره کد بگیر.")
            }
            throw Fail(400, "OTP_INVALID", "کد واردشده درست نیست.")
        }
        Db.otps.remove(phone)
        val user = Db.byPhone[phone] ?: Seeds.newUser(phone)
        return issue(user)
    }

    private fun normDigits(s: String) = s.trim().map { c ->
        when (c) {
            in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
            in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
            else -> c
        }
    }.joinToString("")

    fun issue(u: User): JSONObject {
        val iat = Instant.now().epochSecond
        val exp = iat + ACCESS_TTL
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray(UTF_8))
        val body = b64(obj("user_id" to u.id, "iat" to iat, "exp" to exp, "jti" to randomToken(9)).toString().toByteArray(UTF_8))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val access = "$head.$body." + b64(mac.doFinal("$head.$body".toByteArray(UTF_8)))
        Db.access.entries.removeIf { it.value.second < iat }
        Db.access[access] = u.id to exp
        val refresh = randomToken(32)
        Db.refresh[refresh] = u.id
        return obj("access" to access, "refresh" to refresh)
    }

    fun bearer(header: String?): String? = header?.trim()?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    fun valid(token: String?): Boolean =
        token != null && Db.access[token]?.let { it.second >= Instant.now().epochSecond } == true

    fun user(token: String?): User {
        if (!valid(token)) throw Fail(401, "AUTH_REQUIRED", "برای این کار وارد حساب شو.")
        return Db.users[Db.access[token]!!.first] ?: throw Fail(401, "AUTH_REQUIRED", "حساب پیدا نشد.")
    }

    fun rotate(r: Req): JSONObject {
        val old = r.json.str("refresh")
        val uid = old?.let { Db.refresh.remove(it) }
            ?: throw Fail(401, "AUTH_INVALID_TOKEN", "نشست منقضی شده؛ دوباره وارد شو.")
        return issue(Db.users[uid] ?: throw Fail(401, "AUTH_INVALID_TOKEN", "حساب پیدا نشد."))
    }

    fun logout(r: Req): JSONObject {
        val u = r.user
        r.json.str("refresh")?.let { if (Db.refresh[it] == u.id) Db.refresh.remove(it) }
        Db.access.remove(r.token)
        wakeAll()
        return obj()
    }

    fun expireAll(): JSONObject {
        val n = Db.access.size
        Db.access.clear()
        wakeAll()
        return obj("expired" to n)
    }
}

// ---- HTTP ---------------------------------------------------------------------------------------

internal class Raw(val bytes: ByteArray, val type: String)

/** An event stream: runs outside the lock after the headers are sent. */
internal class Stream(val body: (HttpExchange) -> Unit)

internal class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val seg: List<String> = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, UTF_8) }
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8) }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val json: JSONObject by lazy {
        val text = String(body, UTF_8)
        if (text.isBlank()) JSONObject() else try {
            JSONObject(text)
        } catch (_: Exception) {
            bad("بدنهٔ درخواست JSON معتبر نیست.")
        }
    }
    val token: String? get() = Auth.bearer(ex.requestHeaders.getFirst("Authorization"))
    val user: User by lazy { Auth.user(token) }
    val cursor: Long get() = ex.requestHeaders.getFirst("Last-Event-ID")?.trim()?.toLongOrNull()?.coerceAtLeast(0) ?: 0L
    var pathSeen = false

    /** Matches the path against [pattern] ("*" = one segment); returns the "*" values when the method fits too. */
    fun on(m: String, pattern: String): List<String>? {
        val p = pattern.split('/')
        if (p.size != seg.size) return null
        val args = ArrayList<String>()
        for (i in p.indices) if (p[i] == "*") args += seg[i] else if (p[i] != seg[i]) return null
        pathSeen = true
        return if (m == method) args else null
    }
}

internal object Http {
    private const val JSON = "application/json; charset=utf-8"

    /** Set by POST /stub/offline: every call but the admin ones is cut off unanswered. */
    @Volatile var offline = false

    fun handle(ex: HttpExchange) {
        try {
            if (offline && !ex.requestURI.rawPath.startsWith("/stub/")) return
            val r = Req(ex)
            r.body
            when (val out = locked { Routes.route(r) }) {
                is Stream -> {
                    ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
                    ex.responseHeaders.set("Cache-Control", "no-cache")
                    ex.sendResponseHeaders(200, 0)
                    out.body(ex)
                }
                is Raw -> send(ex, 200, out.bytes, out.type)
                is JSONObject -> send(ex, 200, out.toString().toByteArray(UTF_8), JSON)
                else -> send(ex, 200, "{}".toByteArray(), JSON)
            }
        } catch (f: Fail) {
            val err = obj("code" to f.code, "message" to f.message)
            f.extra?.let { e -> e.keys().forEach { err.put(it, e.get(it)) } }
            runCatching { send(ex, f.status, obj("error" to err).toString().toByteArray(UTF_8), JSON) }
        } catch (_: IOException) {
            // the client went away
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching {
                send(ex, 500, obj("error" to obj("code" to "INTERNAL_ERROR", "message" to e.toString())).toString().toByteArray(UTF_8), JSON)
            }
        } finally {
            runCatching { ex.close() }
        }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}

/** Writes one piece of an event stream and flushes it. */
internal fun HttpExchange.push(text: String) {
    responseBody.write(text.toByteArray(UTF_8))
    responseBody.flush()
}

internal fun frame(id: Long, type: String, data: String) = "id: $id\nevent: $type\ndata: $data\n\n"

internal object Routes {
    fun route(r: Req): Any {
        // admin
        r.on("GET", "stub/health")?.let { return obj("ok" to true) }
        r.on("GET", "stub/otp")?.let {
            val otp = Db.otps[Auth.normPhone(r.query["phone"].orEmpty())] ?: notFound()
            return obj("code" to otp.code)
        }
        r.on("POST", "stub/expire")?.let { return Auth.expireAll() }
        r.on("POST", "stub/tasks/*/state")?.let { (id) -> return Tasks.force(id, r.json) }
        r.on("POST", "stub/reset")?.let { Db.reset(); return obj() }
        r.on("POST", "stub/offline")?.let { Http.offline = r.json.optBoolean("offline", true); return obj("offline" to Http.offline) }

        // auth
        r.on("POST", "api/v1/auth/otp/request")?.let { return Auth.request(r) }
        r.on("POST", "api/v1/auth/otp/verify")?.let { return Auth.verify(r) }
        r.on("POST", "api/v1/auth/token/refresh")?.let { return Auth.rotate(r) }
        r.on("POST", "api/v1/auth/logout")?.let { return Auth.logout(r) }
        r.on("GET", "api/v1/auth/me")?.let {
            val u = r.user
            return obj("id" to u.id, "phone" to u.phone, "display_name" to u.displayName)
        }

        // chat
        val a = "api/v1/agent"
        r.on("GET", "$a/sessions")?.let { return Chat.sessions(r.user, r.query["before"]) }
        r.on("POST", "$a/sessions")?.let { return Chat.create(r.user, r.json) }
        r.on("GET", "$a/sessions/primary")?.let { return Chat.primary(r.user).json() }
        r.on("DELETE", "$a/sessions/*")?.let { (id) -> return Chat.delete(r.user, id) }
        r.on("POST", "$a/sessions/*/restore")?.let { (id) -> return Chat.restore(r.user, id) }
        r.on("GET", "$a/sessions/*/messages")?.let { (id) -> return Chat.messages(r.user, id, r.query["before"]) }
        r.on("GET", "$a/sessions/*/runs/active")?.let { (id) -> return Chat.active(r.user, id) }
        r.on("POST", "$a/sessions/*/runs")?.let { (id) -> return Chat.submit(r.user, id, r.json) }
        r.on("POST", "$a/images")?.let { return Chat.upload(r) }
        r.on("GET", "$a/images/*")?.let { (id) -> return Raw(Db.images.mine(id, r.user).bytes, "image/jpeg") }
        r.on("POST", "$a/runs/*/cancel")?.let { (id) -> return Chat.cancel(Db.runs.mine(id, r.user)) }
        r.on("POST", "$a/runs/*/notes")?.let { (id) -> return Chat.note(Db.runs.mine(id, r.user), r.json) }
        r.on("GET", "$a/runs/*/events")?.let { (id) ->
            val run = Db.runs.mine(id, r.user)
            val token = r.token
            val cursor = r.cursor
            return Stream { Chat.follow(it, run, cursor, token) }
        }
        r.on("POST", "$a/runs/*/browser/*/claim")?.let { (run, ex) -> return Chat.claim(Db.runs.mine(run, r.user), ex) }
        r.on("POST", "$a/runs/*/browser/*/observation")?.let { (run, ex) ->
            return Chat.observe(Db.runs.mine(run, r.user), ex, r.json)
        }
        r.on("GET", "$a/agents")?.let { return Agents.list(r.user) }
        r.on("POST", "$a/agents")?.let { return Agents.create(r.user, r.json) }
        r.on("GET", "$a/agents/*")?.let { (id) -> return Db.agents.mine(id, r.user).json() }
        r.on("PATCH", "$a/agents/*")?.let { (id) -> return Agents.patch(Db.agents.mine(id, r.user), r.json) }
        r.on("DELETE", "$a/agents/*")?.let { (id) -> Db.agents.remove(Db.agents.mine(id, r.user).id); return obj() }

        // tasks
        val t = "api/v1/tasks/jobs"
        r.on("GET", t)?.let { return Tasks.list(r.user, r.query["before"]) }
        r.on("GET", "$t/*")?.let { (id) -> return Db.tasks.mine(id, r.user).json() }
        r.on("POST", "$t/*/cancel")?.let { (id) -> return Tasks.cancel(Db.tasks.mine(id, r.user)) }
        r.on("POST", "$t/*/questions/*/answer")?.let { (id, q) -> return Tasks.answer(Db.tasks.mine(id, r.user), q, r.json) }
        r.on("GET", "$t/*/steps")?.let { (id) -> return Tasks.steps(Db.tasks.mine(id, r.user), r.query["after"]) }

        // home: panels, planner, notes
        r.on("GET", "api/v1/panels")?.let { return Home.panels(r.user) }
        r.on("GET", "api/v1/panels/preferences")?.let { return Home.prefs(r.user) }
        r.on("PATCH", "api/v1/panels/preferences")?.let { return Home.patchPrefs(r.user, r.json) }
        r.on("POST", "api/v1/panels/order")?.let { return Home.order(r.user, r.json) }
        r.on("POST", "api/v1/panels/refresh")?.let { return Home.refresh(r.user) }
        r.on("POST", "api/v1/panels/suggestions/*/accept")?.let { (id) -> return Home.accept(r.user, id) }
        r.on("POST", "api/v1/panels/suggestions/*/dismiss")?.let { (id) -> return Home.dismiss(r.user, id) }
        r.on("DELETE", "api/v1/panels/*")?.let { (id) -> return Home.deletePanel(r.user, id) }
        r.on("GET", "api/v1/planner/week")?.let { return Planner.week(r.user, r.query["start"]) }
        r.on("GET", "api/v1/planner/month")?.let { return Planner.month(r.user, r.query["year"], r.query["month"]) }
        for (kind in listOf("events", "recurring-events")) {
            r.on("DELETE", "api/v1/planner/$kind/*")?.let { (id) -> return Planner.setDeleted(r.user, kind, id, true) }
            r.on("POST", "api/v1/planner/$kind/*/restore")?.let { (id) -> return Planner.setDeleted(r.user, kind, id, false) }
        }
        r.on("GET", "api/v1/notes")?.let { return Notes.list(r.user, r.query) }
        r.on("POST", "api/v1/notes")?.let { return Notes.create(r.user, r.json) }
        r.on("GET", "api/v1/notes/categories")?.let {
            val u = r.user
            return obj("results" to arr(Db.categories.values.filter { it.owner == u.id }.sortedBy { it.id }.map { it.json() }))
        }
        r.on("GET", "api/v1/notes/*")?.let { (id) -> return Db.notes.mine(id, r.user).detail() }
        r.on("PATCH", "api/v1/notes/*")?.let { (id) -> return Notes.patch(r.user, Db.notes.mine(id, r.user), r.json) }
        r.on("DELETE", "api/v1/notes/*")?.let { (id) -> Db.notes.remove(Db.notes.mine(id, r.user).id); return obj() }

        // notify and speech
        r.on("GET", "api/v1/notify/preferences")?.let { return JSONObject(r.user.prefs.toString()) }
        r.on("PATCH", "api/v1/notify/preferences")?.let { return Notify.patch(r.user, r.json) }
        r.on("GET", "api/v1/notify/stream")?.let {
            val u = r.user
            val token = r.token
            val cursor = r.cursor
            return Stream { Notify.stream(it, u, cursor, token) }
        }
        r.on("POST", "api/v1/speech/transcribe")?.let { r.user; return Speech.transcribe(r.body) }
        // prayer times (no sign-in), StubPrayer.kt
        r.on("GET", "api/v1/prayer/times")?.let { return Prayers.times(r.query["city"].orEmpty()) }

        if (r.pathSeen) throw Fail(405, "METHOD_NOT_ALLOWED", "این روش برای این نشانی پشتیبانی نمی‌شود.")
        notFound()
    }
}
