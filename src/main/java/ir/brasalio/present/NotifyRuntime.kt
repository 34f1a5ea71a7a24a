/*
 * Keeps one background worker that turns calendar data into reminders and a widget snapshot, and
 * task data into task notifications. start runs its steps in order: register as the single live
 * instance, schedule the fallback, sync prefs, then launch the calendar loop next to a task stream
 * or a 30-second poll. The companion holds the live instance and a mutex shared by every instance,
 * so task reads never overlap even across instances. Each step runs inside quietly, so one failure
 * leaves the other steps running, while cancellation still stops the loop.
 */
package ir.brasalio.present

import android.content.Context
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.icu.util.ULocale
import android.net.ConnectivityManager
import android.net.Network
import ir.brasalio.present.core.designsystem.persianDigits
import ir.brasalio.present.feature.home.HomeEvent
import ir.brasalio.present.feature.home.HomeSource
import ir.brasalio.present.feature.notify.NotifyControl
import ir.brasalio.present.feature.notify.NotifyPrefs
import ir.brasalio.present.feature.notify.NotifyStore
import ir.brasalio.present.feature.notify.ReminderEvent
import ir.brasalio.present.feature.notify.relativeStart
import ir.brasalio.present.feature.notify.runWakeStream
import ir.brasalio.present.feature.notify.WatchedTask
import ir.brasalio.present.feature.tasks.TasksSource
import ir.brasalio.present.widget.PresentWidgets
import ir.brasalio.present.widget.WidgetDay
import ir.brasalio.present.widget.WidgetEvent
import ir.brasalio.present.widget.WidgetSnapshot
import ir.brasalio.present.widget.WidgetStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * مغز کار پس‌زمینهٔ Present.
 *
 * دو جریان دارد:
 *  • تقویم ([HomeSource]): چند هفتهٔ پیش رو → رویدادهای زمان‌بندی شده.
 *  • تسک‌ها ([TasksSource]): فهرست ساده + تغییرات زنده.
 */
class NotifyRuntime(
    context: Context,
    private val home: HomeSource?,
    private val tasks: TasksSource?,
    private val getPrefs: (suspend () -> JSONObject)?,
    internal val patchPrefs: (suspend (JSONObject) -> JSONObject)?,
) {
    internal val app = context.applicationContext
    private val store = NotifyStore(app)
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, so later pushPrefs or reset
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun start() {
        // A second start on a running instance does nothing, so it cannot start a second loop.
        if (job?.isActive == true) return
        // Locks the companion monitor that running also uses, so a reader sees the swap of current
        // as one step.
        synchronized(Companion) {
            current?.stop() // فقط یک نمونهٔ فعال می‌ماند
            current = this
        }
        // زمان‌بندیِ کارِ پشتیبان؛ شکستش مانعِ شروع نیست.
        runCatching { NotifyBackground.scheduleFallback(app) }
        job = scope.launch {
            // Prefs finish before any calendar or task work starts, because this call is not
            // launched.
            syncPrefs()
            // The calendar pass runs as a child loop beside the task loop, so a slow load does not
            // hold up task updates.
            launch { NotifyStartLoop(this@NotifyRuntime)(this) }
            // A null result selects the polling branch below.
            val streams = NotifyBackground.sources(app)
            if (streams != null) {
                streamTasks(streams)
            } else {
                // بدونِ stream: هر ۳۰ ثانیه یک گذر.
                while (isActive) {
                    quietly { syncTasks() }
                    delay(30_000)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        // نه `current = null`: نمونهٔ تازه‌تر ممکن است هم‌اکنون جایش را گرفته باشد.
    }

    /** یک گذرِ کامل: اول تقویم، بعد تسک‌ها؛ خطای هر گام بلعیده می‌شود. */
    suspend fun syncOnce() {
        quietly { syncHome() }
        quietly { syncTasks() }
    }

    /** تغییراتِ تسک‌ها را با stream می‌خواند؛ با آمدنِ شبکه دوباره وصل می‌شود. */
    private suspend fun streamTasks(streams: NotifyBackground.Sources) {
        // کانالِ CONFLATED از callbackِ شبکه به حلقهٔ stream: فقط آخرین خبرِ
        // «شبکه آمد» نگه داشته می‌شود.
        val netKicks = Channel<Unit>(Channel.CONFLATED)

        // The callback only wakes a waiting awaitNetwork; it carries no data.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val netCb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                netKicks.trySend(Unit)
            }
        }
        // If registration throws, the stream still runs, and netReady stops the finally block from
        // unregistering a callback that was never added.
        val netReady = runCatching { cm.registerDefaultNetworkCallback(netCb) }
            .isSuccess
        try {
            // Each wake from the stream leads to a full syncTasks read, not to applying the wake's
            // own content.
            runWakeStream(
                open = { onWake ->
                    // خبرهای کهنهٔ شبکه پیش از وصلِ تازه دور ریخته می‌شوند.
                    netKicks.tryReceive()
                    streams.tasks(STREAM_READ_SECONDS, onWake)
                },
                sync = { quietly { syncTasks() } },
                pause = { ms -> awaitNetwork(netKicks, ms) },
            )
        } finally {
            if (netReady) runCatching { cm.unregisterNetworkCallback(netCb) }
        }
    }

    /** تنظیماتِ تازهٔ کاربر را به سرور هم می‌فرستد (best effort). */
    fun pushPrefs(prefs: NotifyPrefs) {
        // Fire-and-forget: it returns at once, and a missing patchPrefs or a failed call is
        // ignored.
        scope.launch { quietly { patchPrefs?.invoke(prefs.toJson()) } }
    }

    /**
     * Local state is cleared synchronously, so the notifications and widget are empty before this
     * returns, whatever happens to the network push.
     */
    fun reset() {
        NotifyControl.cancelAll(app)
        store.events = emptyList()
        store.taskStates = null
        // ویجت هم باید همان لحظه پاک شود.
        WidgetStore.clear(app)
        scope.launch { quietly { NotifyResetRefresh(this@NotifyRuntime)() } }
        // Sends the prefs that remain stored after the clear, so the server matches the device.
        scope.launch { quietly { patchPrefs?.invoke(store.prefs().toJson()) } }
    }

    /** هیچ خطایی یک گام را از هم نپاشد. */
    internal suspend fun quietly(block: suspend () -> Unit) {
        // kotlinx CancellationException is this same JVM type, so rethrowing it lets cancelled
        // coroutines end instead of looping on.
        try {
            block()
        } catch (e: CancellationException) {
            // لغوِ کنترل جریان است نه خطا: نبلعیم.
            throw e
        } catch (e: Exception) {
            // خطا بلعیده می‌شود.
        }
    }

    // ── تنظیمات ──────────────────────────────────────────────────────────

    /**
     * تنظیمات: اگر نسخهٔ محلی نداریم از سرور خوانده می‌شود،
     * وگرنه نسخهٔ محلی به سرور فرستاده می‌شود.
     */
    private suspend fun syncPrefs() {
        quietly {
            val read = getPrefs ?: return@quietly
            // Only the first run with no saved prefs pulls from the server; after that the local
            // copy wins and is pushed.
            if (!store.hasSavedPrefs()) {
                val prefs = NotifyPrefs.fromJson(read())
                store.save(prefs)
                NotifyControl.applyAlwaysOn(app, prefs)
                return@quietly
            }
            // With getPrefs present but no patchPrefs, existing local prefs are simply kept.
            val write = patchPrefs ?: return@quietly
            write(store.prefs().toJson())
        }
    }

    // ── تسک‌ها ────────────────────────────────────────────────────────────

    internal suspend fun syncTasks() {
        // The lock is held during the network list call too, so a stream wake and a poll queue up
        // rather than race.
        looking.withLock {
            val source = tasks ?: return
            // Passing null to list uses no filter; the whole result replaces what NotifyControl
            // watches.
            val rows = source.list(null).rows
            NotifyControl.taskUpdate(
                app,
                rows.map {
                    WatchedTask(
                        id = it.id,
                        title = it.title,
                        state = it.state,
                        prompt = it.question?.prompt ?: "",
                        failure = it.failureCode,
                    )
                },
            )
        }
    }

    /** این هفته و هفتهٔ بعد را می‌خواند، یادآورها را دوباره می‌چیند و ویجت را به‌روز می‌کند. */
    internal suspend fun syncHome() {
        // All dates are computed in the tehran zone, so the reminder times and widget days agree.
        val house = home ?: return
        val today = LocalDate.now(tehran)
        val thisWeek = weekStart(today)
        val fetched = house.load(thisWeek)
        // Reminders cover two weeks (14 days from Saturday), but the widget gets only this week's
        // days.
        val upcoming = fetched.days + house.load(thisWeek.plusDays(7)).days
        // Each start is midnight of the day plus the event minute, so minute 570 on a day gives
        // 09:30 Tehran time as epoch millis.
        store.events = upcoming.flatMap { (day, evs) ->
            evs.map {
                ReminderEvent(
                    title = it.title,
                    startMs = day.atStartOfDay(tehran).plusMinutes(it.minute.toLong()).toInstant().toEpochMilli(),
                )
            }
        }
        NotifyControl.replan(app)

        // Only the first note of this week's load goes to the widget; with no notes the note
        // fields are left empty.
        val fresh = fetched.notes.firstOrNull()
        PresentWidgets.update(app, widgetSnapshot(today, fetched.days, fresh?.let { it.title to it.preview }))
    }

    /** داده‌های ویجت، همه در منطقهٔ زمانیِ تهران. */
    private fun widgetSnapshot(
        today: LocalDate,
        upcoming: Map<LocalDate, List<HomeEvent>>,
        note: Pair<String, String>?,
    ): WidgetSnapshot {
        // nowMinute counts minutes since midnight, so 14:05 gives 845.
        val now = ZonedDateTime.now(tehran)
        val nowMinute = now.hour * 60 + now.minute
        val todays = upcoming[today].orEmpty().sortedBy { it.minute }

        // شمارِ رویدادهای تمام‌شده و ماندهٔ امروز.
        val doneToday = todays.count { it.minute + it.duration <= nowMinute }
        // An event at 540 lasting 60 counts as done once nowMinute reaches 600; before that it
        // stays in restOfDay.
        val restOfDay = todays.filter { it.minute + it.duration > nowMinute }

        // رویدادِ بعدی، میانِ امروز و روزهای بعد.
        val future = upcoming.entries.sortedBy { it.key }.flatMap { (d, es) ->
            es.sortedBy { it.minute }.map { d to it }
        }.firstOrNull { (d, e) ->
            d > today || (d == today && e.minute >= nowMinute)
        }
        // An event already under way is not chosen as next, because its start is before nowMinute.
        val nextLine = future?.let { (d, e) ->
            val clock = faTime(e.minute)
            // Today's next event shows a relative start, such as 845 to 900 giving 55 minutes;
            // later days show the weekday name.
            if (d == today) "${relativeStart((e.minute - nowMinute).toLong()).persianDigits()} · $clock"
            else "${faDate(d, "EEEE")} · $clock"
        }.orEmpty()

        // برچسب‌های روزهای هفته، از شنبه.
        val dayNames = listOf("ش", "ی", "د", "س", "چ", "پ", "ج")
        // The seven cells begin at this week's Saturday, so index i matches dayNames[i].
        val week = weekStart(today)
        return WidgetSnapshot(
            date = faDate(today, "EEEE d MMMM"),
            month = faDate(today, "MMMM y").persianDigits(),
            done = doneToday,
            total = todays.size,
            upcoming = restOfDay.take(3).map { WidgetEvent(it.title, faTime(it.minute)) },
            nextTitle = future?.second?.title.orEmpty(),
            nextLine = nextLine,
            week = (0..6).map { i ->
                val d = week.plusDays(i.toLong())
                // count comes from this week's loaded days, so a day with no entry shows zero.
                WidgetDay(
                    weekday = dayNames[i],
                    day = faDate(d, "d").persianDigits(),
                    today = d == today,
                    dots = upcoming[d].orEmpty().size,
                )
            },
            noteTitle = note?.first.orEmpty(),
            notePreview = note?.second.orEmpty(),
        )
    }

    /**
     * minute 545 gives 09:05 before the digits are converted.
     */
    private fun faTime(minute: Int): String =
        "%02d:%02d".format(minute / 60, minute % 60).persianDigits()

    /** نمایشِ تاریخ به شمسی، همیشه. */
    private fun faDate(day: LocalDate, pattern: String): String {
        val f = SimpleDateFormat(
            pattern,
            ULocale("fa_IR@calendar=persian"),
        )
        // Formatting in the tehran zone keeps the shown date equal to the LocalDate that was
        // passed in.
        f.timeZone = TimeZone.getTimeZone(tehran.id)
        // ظهرِ همان روز، تا جابه‌جاییِ ساعت روز را عوض نکند.
        return f.format(Date.from(day.atStartOfDay(tehran).plusHours(12).toInstant()))
    }

    private fun weekStart(day: LocalDate): LocalDate {
        // هفته از شنبه آغاز می‌شود.
        val sinceSaturday = ((day.dayOfWeek.value - DayOfWeek.SATURDAY.value) + 7) % 7
        // Monday has value 1 and Saturday 6, so (1 − 6 + 7) % 7 = 2, and two days back is
        // Saturday; a Saturday gives 0.
        return day.minusDays(sinceSaturday.toLong())
    }

    /**
     * current, the mutex and running live here so they are shared by every NotifyRuntime instance.
     */
    companion object {
        /** مهلتِ خواندنِ stream، به ثانیه. */
        private const val STREAM_READ_SECONDS = 75L

        /** نمونهٔ فعال؛ شروعِ نمونهٔ تازه، نمونهٔ قبلی را متوقف می‌کند. */
        private var current: NotifyRuntime? = null

        /** همهٔ خواندن‌های تسک پشتِ این قفل؛ در هر لحظه فقط یک خواننده. */
        private val looking = Mutex()

        /** آیا حلقهٔ نمونهٔ فعال در حال اجراست؟ */
        val running: Boolean
            get() = synchronized(this) { current?.job?.isActive == true }
    }
}
