package ir.brasalio.present

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ir.brasalio.present.core.auth.AuthRepository
import ir.brasalio.present.core.auth.KeystoreSessionStore
import ir.brasalio.present.core.network.JsonApi
import ir.brasalio.present.feature.home.HomeEvent
import ir.brasalio.present.feature.home.HomeSnapshot
import ir.brasalio.present.feature.home.HomeSource
import ir.brasalio.present.feature.notify.ASK_ID
import ir.brasalio.present.feature.notify.AlwaysOnService
import ir.brasalio.present.feature.notify.AskReceiver
import ir.brasalio.present.feature.notify.EXTRA_WHAT
import ir.brasalio.present.feature.notify.KEY_TEXT
import ir.brasalio.present.feature.notify.Notifier
import ir.brasalio.present.feature.notify.NotifyPrefs
import ir.brasalio.present.feature.notify.NotifyStore
import ir.brasalio.present.feature.notify.ReminderEvent
import ir.brasalio.present.feature.notify.ReminderReceiver
import ir.brasalio.present.feature.notify.WatchedTask
import ir.brasalio.present.feature.notify.planReminders
import ir.brasalio.present.feature.notify.relativeStart
import ir.brasalio.present.feature.notify.runWakeStream
import ir.brasalio.present.feature.notify.streamBackoffMs
import ir.brasalio.present.feature.notify.taskNews
import ir.brasalio.present.widget.WidgetStore
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class NotifyTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read fetches the service again.
     */
    private val manager get() = context.getSystemService(NotificationManager::class.java)

    @Before fun standIns() {
        backend()
        // Granted up front, so the app may post notifications under Robolectric.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Signs [phone] in on the session that the background sources share with the screens. */
    private fun signIn(phone: String): String = runBlocking {
        val auth = AuthRepository(JsonApi(BuildConfig.API_URL), KeystoreSessionStore(context, BuildConfig.API_URL))
        auth.requestCode(phone)
        auth.verifyCode(phone, otp(phone))
        // The new access token; !! fails the test if sign-in left none.
        auth.accessToken()!!
    }

    /**
     * Null sources fail the test through !!. The two nulls leave the runtime's remaining inputs
     * unset.
     */
    private fun runtime() = NotifyBackground.sources(context)!!.let { NotifyRuntime(context, it.home, it.tasks, null, null) }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs main-looper tasks due within the next 200 ms, then sleeps so background threads
            // can progress; check throws once 10 seconds have passed.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(50)
        }
    }

    @Test fun settingsAreKeptAppliedAndPushedAndTheTestButtonPostsSamples() {
        val access = signIn("09130000001")
        // Starts with always-on off, so the toggle turns it on.
        NotifyStore(context).save(NotifyPrefs(alwaysOn = false))
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText(Destination.Notify.label).performClick()
            compose.onNodeWithTag("toggle-always").performClick()
            assertTrue(NotifyStore(context).prefs().alwaysOn)
            // Turning it on starts the always-on service at once.
            assertEquals(AlwaysOnService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
            // The preference reaches the backend asynchronously, so the test polls it under the
            // user's token.
            waitFor { JsonApi(BuildConfig.API_URL).let { api -> runBlocking { api.get("api/v1/notify/preferences/", emptyMap(), access) } }.optBoolean("always_on") }
            compose.onNodeWithTag("notify-test").performScrollTo().performClick()
            // The test button posts at least as many notices as Notifier's sample list holds.
            waitFor { manager.activeNotifications.size >= Notifier.testSamples.size }
        }
    }

    private fun askNoticeText(): String =
        manager.activeNotifications.firstOrNull { it.id == ASK_ID }?.notification?.extras?.getCharSequence("android.text")?.toString().orEmpty()

    @Test fun aTypedReplyToTheNoticeRunsAChatTurnAndEndsDone() {
        signIn("09130000006")
        val reply = Intent(context, AskReceiver::class.java).putExtra(EXTRA_WHAT, "chat")
        // Attaches the typed text as RemoteInput results, the way a notification reply does.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(KEY_TEXT).build()), reply, Bundle().apply { putCharSequence(KEY_TEXT, "سلام از اعلان") })
        AskReceiver().onReceive(context, reply)
        // Working first, then the stand-in's answer, which quotes the turn.
        waitFor { askNoticeText().contains("سلام از اعلان") && !askNoticeText().startsWith("سلام") }
    }

    @Test fun askingByVoiceRecordsTranscribesAndAsks() {
        signIn("09130000007")
        // Feeds the recorder a sine of amplitude 8000 with a period of about 50 samples (2π × 8),
        // so the recording is not silence.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * kotlin.math.sin(i / 8.0)).toInt().toShort()
                    return sizeInShorts
                }
            }
        }
        // Builds the service from the intent that VoiceAskService.intent makes, then creates and
        // starts it.
        val service = Robolectric.buildService(VoiceAskService::class.java, shadowOf(VoiceAskService.intent(context)).savedIntent).create().startCommand(0, 1).get()
        // It runs in the foreground under the ask notice's id.
        assertEquals(ASK_ID, shadowOf(service).lastForegroundNotificationId)
        // Leaves about half a second of recording before the done action.
        Thread.sleep(500)
        service.onStartCommand(Intent(context, VoiceAskService::class.java).setAction("present.voice.done"), 0, 2)
        // The recording went to the stand-in's transcription, and its text to the chat.
        waitFor { askNoticeText().contains("پیام صوتی") }
    }

    @Test fun theAlwaysOnServicePostsThePinnedNoticeFromItsLayout() {
        NotifyStore(context).save(NotifyPrefs(alwaysOn = true))
        val service = Robolectric.buildService(AlwaysOnService::class.java).create().startCommand(0, 1).get()
        val notice = shadowOf(service).lastForegroundNotification
        // The pinned notice uses id 7001 and the always-on layout as its content view.
        assertEquals(7001, shadowOf(service).lastForegroundNotificationId)
        assertEquals(ir.brasalio.present.feature.notify.R.layout.notify_always_on, notice.contentView.layoutId)
    }

    @Test fun aRemindedEventIsShownOnceAtItsTime() {
        signIn("09130000003")
        runBlocking { runtime().syncOnce() }
        // The calendar pass kept the planner's events, armed their alarms and wrote the widgets' snapshot.
        assertTrue(NotifyStore(context).events.isNotEmpty())
        // The widget snapshot holds seven days.
        assertTrue(WidgetStore.load(context).week.size == 7)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.isNotEmpty())
        // Takes the intent of the earliest alarm and delivers it twice by hand; only one notice
        // may be added.
        val intent = shadowOf(alarms.minBy { it.triggerAtTime }.operation).savedIntent
        val before = manager.activeNotifications.size
        ReminderReceiver().onReceive(context, intent)
        ReminderReceiver().onReceive(context, intent)
        assertEquals(before + 1, manager.activeNotifications.size)
    }

    @Test fun theCalendarPassTakesTheEarliestEventAheadWhateverOrderADayArrivesIn() = runBlocking {
        val tomorrow = LocalDate.now(ZoneId.of("Asia/Tehran")).plusDays(1)
        // Delegates everything to the real home source except load, which returns tomorrow with
        // the 900 event listed before the 600 one.
        val home = object : HomeSource by NotifyBackground.sources(context)!!.home {
            override suspend fun load(start: LocalDate) =
                HomeSnapshot(mapOf(tomorrow to listOf(HomeEvent("عصر", "", 900, 30), HomeEvent("صبح", "", 600, 30))), emptyList(), 0)
        }
        // Tasks and the other inputs are null, and only the home pass is run.
        NotifyRuntime(context, home, null, null, null).syncHome()
        // The 600 event is chosen though it came second in the list.
        assertEquals("صبح", WidgetStore.load(context).nextTitle)
    }

    @Test fun aTaskThatChangesOnTheBackendIsAnnouncedOnce() {
        signIn("09130000004")
        val runtime = runtime()
        // The first sync only records the tasks' current states.
        runBlocking { runtime.syncTasks() }
        val before = manager.activeNotifications.size
        val job = JsonApi(BuildConfig.API_URL).let { api ->
            runBlocking { api.get("api/v1/tasks/jobs/", emptyMap(), NotifyBackground.sources(context)!!.auth.accessToken()) }
        }.getJSONArray("results").getJSONObject(3)
        stub("stub/tasks/${job.getLong("id")}/state", """{"state":"done"}""")
        runBlocking { runtime.syncTasks() }
        // A repeated sync with no further change announces nothing, so the count rises by exactly
        // one.
        runBlocking { runtime.syncTasks() }
        assertEquals(before + 1, manager.activeNotifications.size)
        assertTrue(manager.activeNotifications.any { it.notification.extras.getString("android.text").orEmpty().contains(job.getString("title")) })
    }

    @Test fun theBackgroundStartRunsTheRuntimeAndSchedulesTheFallback() {
        signIn("09130000005")
        NotifyBackground.start(context)
        waitFor { NotifyRuntime.running }
        // Exactly one unique work named notify-fallback is enqueued.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("notify-fallback").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // The widget snapshot fills once the runtime has run a pass.
        waitFor { WidgetStore.load(context).total > 0 }
    }

    @Test fun rulesTheNoticesRestOn() {
        val now = 1_000_000_000L
        val minute = 60_000L
        val events = listOf(ReminderEvent("late", now + 90 * minute), ReminderEvent("soon", now + 5 * minute), ReminderEvent("past", now - minute))
        val planned = planReminders(events, leadMinutes = 10, nowMs = now)
        // Past events drop; each fires its lead before the start, or a second from now; earliest first.
        assertEquals(listOf("soon", "late"), planned.map { it.title })
        // With a 10-minute lead, soon starts in 5 minutes, already inside its lead, so it fires 1
        // s from now; late at 90 minutes fires at 80.
        assertEquals(listOf(now + 1_000, now + 80 * minute), planned.map { it.triggerMs })
        assertEquals("5 \u062f\u0642\u06cc\u0642\u0647 \u062f\u06cc\u06af\u0647", relativeStart(5))
        // Task news: the first look only seeds; each move to an announced state is told once.
        val (first, seen) = taskNews(null, listOf(WatchedTask(1, "t", "run")))
        assertTrue(first.isEmpty())
        val (news, again) = taskNews(seen, listOf(WatchedTask(1, "t", "done")))
        assertEquals(1, news.size)
        // The same done state again brings no news.
        assertTrue(taskNews(again, listOf(WatchedTask(1, "t", "done"))).first.isEmpty())
        // Partial preferences keep the defaults; an unknown lead falls back to 10.
        val prefs = NotifyPrefs.fromJson(JSONObject("""{"event":false,"lead_minutes":7}"""))
        // Only event differs from a default NotifyPrefs.
        assertEquals(NotifyPrefs(event = false), prefs)
        // The stream's backoff doubles from 5 s to its 5-minute cap.
        assertEquals(listOf(0L, 5_000L, 10_000L, 300_000L), listOf(0, 1, 2, 9).map(::streamBackoffMs))
        // A failed round whose poll fails too still backs off and connects again.
        var rounds = 0
        assertThrows(IllegalStateException::class.java) {
            // The last argument is reached once a round and its poll have both failed; check
            // throws IllegalStateException when rounds reaches 2, ending the loop.
            runBlocking { runWakeStream({ rounds++; throw IOException("down") }, { throw IOException("down") }, { check(rounds < 2) }) }
        }
        assertEquals(2, rounds)
        // Unreadable stored preferences read as the defaults.
        context.getSharedPreferences("present_notify", Context.MODE_PRIVATE).edit().putString("prefs", "{not json").commit()
        assertEquals(NotifyPrefs(), NotifyStore(context).prefs())
        assertFalse(NotifyStore(context).prefs().quiet)
    }
}
