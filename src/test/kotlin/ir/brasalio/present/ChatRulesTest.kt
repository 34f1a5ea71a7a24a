/*
 * Checks the chat rules that sit below the screen. ConversationState is driven by a scripted
 * ChatSource, and JsonChatSource by get, post and line-stream lambdas; the stream decoder, product
 * and price parsing, and the silence detector are also covered. ConversationState launches its
 * work in the test's runBlocking scope, so a test sends or retries and then settles, polling state
 * while those coroutines get turns on the same thread. Scripted keeps submits, cancels and note
 * ids where a test can read them back. Its gate lets a test hold a run live until the test
 * completes the deferred.
 */
package ir.brasalio.present

import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.feature.chat.ActiveChatRun
import ir.brasalio.present.feature.chat.ChatEvent
import ir.brasalio.present.feature.chat.ChatMessage
import ir.brasalio.present.feature.chat.ChatPage
import ir.brasalio.present.feature.chat.ChatProduct
import ir.brasalio.present.feature.chat.ChatQuestion
import ir.brasalio.present.feature.chat.ChatRun
import ir.brasalio.present.feature.chat.ChatSession
import ir.brasalio.present.feature.chat.ChatSource
import ir.brasalio.present.feature.chat.ChatStreamInterrupted
import ir.brasalio.present.feature.chat.ConversationState
import ir.brasalio.present.feature.chat.EventDecoder
import ir.brasalio.present.feature.chat.JsonChatSource
import ir.brasalio.present.feature.chat.SilenceDetector
import ir.brasalio.present.feature.chat.StreamRecord
import ir.brasalio.present.feature.chat.parseProduct
import ir.brasalio.present.feature.chat.priceBars
import ir.brasalio.present.feature.chat.shopUrl
import ir.brasalio.present.feature.chat.tomanOf
import java.io.EOFException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatRulesTest {
    /** A chat backend that answers submits from a queue and ends each run with a Done. */
    private class Scripted : ChatSource {
        /**
         * Each submit is logged with its client id, so a retry can be checked for reusing the
         * first id.
         */
        val submits = mutableListOf<Pair<UUID, String>>()
        val cancels = mutableListOf<Long>()
        /**
         * Each submit pops and calls the next factory; a factory may throw instead of returning a
         * run, and an empty queue makes removeFirst throw NoSuchElementException.
         */
        val replies = ArrayDeque<() -> ChatRun>()
        /**
         * What activeRun reports for any session; null means no run is live.
         */
        var active: ActiveChatRun? = null
        /**
         * When set, follow suspends on it, keeping the run live until the test completes it.
         */
        var gate: CompletableDeferred<Unit>? = null
        /**
         * Supplies the id that note returns; a test can swap in one that throws.
         */
        var note: () -> Long = { 50 }
        /**
         * One primary session and a null cursor, so there is no further page.
         */
        override suspend fun sessions(before: Long?) = ChatPage(listOf(ChatSession(1, "اصلی", primary = true)), null)
        override suspend fun create(title: String) = ChatSession(2, title)
        override suspend fun history(sessionId: Long, before: Long?) = ChatPage<ChatMessage>(emptyList(), null)
        override suspend fun submit(sessionId: Long, clientId: UUID, text: String): ChatRun {
            submits += clientId to text
            return replies.removeFirst()()
        }
        override suspend fun activeRun(sessionId: Long) = active
        override suspend fun follow(runId: Long, onEvent: suspend (ChatEvent) -> Unit) {
            gate?.await()
            // Every run ends with a Done whose message id is 100 plus the run id; run 8 gives 108.
            onEvent(ChatEvent.Done("پاسخ $runId", 100 + runId))
        }
        override suspend fun cancel(runId: Long): String = "cancelled".also { cancels += runId }
        override suspend fun note(runId: Long, text: String): Long = note()
    }

    /**
     * Polls up to 500 times, 10 ms apart, which is about five seconds, before failing the test.
     */
    private suspend fun settle(done: () -> Boolean) {
        repeat(500) {
            // Pushes pending global snapshot writes to their observers, so state changed by the
            // coroutines is seen before the check.
            Snapshot.sendApplyNotifications()
            if (done()) return
            // Suspends, which lets the coroutines sharing the runBlocking thread run.
            delay(10)
        }
        fail("not settled")
    }

    @Test fun aValidationFailureCancelsTheLiveRunOnceAndATurnThatStillFailsIsRetriedAsItWas() = runBlocking {
        // Throws an ApiFailure with status 400 and code VALIDATION_FAILED each time it is called.
        val refused = { throw ApiFailure(400, "VALIDATION_FAILED", null) }
        val chat = Scripted().apply {
            replies += refused
            replies += refused
            replies += { ChatRun(8, 80) }
            // Run 7 is live, so the first refusal is met by cancelling it and submitting again,
            // and that submit is refused too.
            active = ActiveChatRun(7, browser = false)
        }
        val state = ConversationState(chat, this)
        assertTrue(state.send("سلام"))
        settle { !state.busy }
        // The live run is cancelled exactly once, although two submits were refused.
        assertEquals(listOf(7L), chat.cancels)
        assertEquals("ارتباط با گفتگو قطع شد.\nکد خطا: 605", state.status)
        assertTrue(state.retryable)
        state.retry()
        settle { !state.busy }
        // All three submits share one client id, so the retry resends the same turn rather than a
        // new one.
        assertEquals(1, chat.submits.map { it.first }.distinct().size)
        // The user's text appears once, and the answer comes from run 8, the third reply.
        assertEquals(listOf("سلام", "پاسخ 8"), state.messages.map { it.text })
        assertEquals("", state.status)
        assertFalse(state.retryable)
    }

    @Test fun aNoteToARunThatEndedIsSentAsTheNextTurn() = runBlocking {
        val chat = Scripted().apply {
            replies += { ChatRun(1, 10) }
            replies += { ChatRun(2, 20) }
            // The unset gate keeps run 1 live while the second text is sent.
            gate = CompletableDeferred()
            // Every note is refused with 409 RUN_NOT_ACTIVE.
            note = { throw ApiFailure(409, "RUN_NOT_ACTIVE", null) }
        }
        val state = ConversationState(chat, this)
        state.send("اول")
        settle { state.running }
        // While a run is live, send still accepts the text and routes it as a note.
        assertTrue(state.send("دوم"))
        // Gives the note attempt time to fail before run 1 ends.
        delay(50)
        chat.gate!!.complete(Unit)
        settle { chat.submits.size == 2 && !state.busy }
        // The refused note goes out as the second submit, and its answer follows run 1's answer.
        assertEquals(listOf("اول", "دوم"), chat.submits.map { it.second })
        assertEquals(listOf("اول", "پاسخ 1", "دوم", "پاسخ 2"), state.messages.map { it.text })
    }

    @Test fun aChoiceListGoesAsChoiceIdsAndAFailedAnswerPutsTheQuestionBack() = runBlocking {
        val posts = mutableListOf<Pair<String, String>>()
        var down = false
        // Logs each post while down is false; once down is set, every post throws IOException.
        val source = JsonChatSource(
            get = { _, _ -> JSONObject() },
            post = { path, body -> if (down) throw IOException("down") else JSONObject().also { posts += path to body.toString() } },
            lines = { _, _, _ -> },
        )
        val state = ConversationState(source, this)
        val asked = ChatQuestion(3, "q", "کدام؟", listOf("a" to "الف", "b" to "ب"), pick = 2)
        // Sets the pending question directly, as if a stream had asked it with a pick of 2.
        state.questionPending = true
        state.question = asked
        state.answer(listOf("a", "b"))
        settle { posts.isNotEmpty() }
        // Both ids go in one choice_ids array, posted to the answer path of question q under job
        // 3.
        assertEquals("api/v1/tasks/jobs/3/questions/q/answer/" to """{"choice_ids":["a","b"]}""", posts.single())
        assertFalse(state.questionPending)
        // With posting down, the answer must fail, put the question back and show the status with
        // code 105.
        down = true
        state.questionPending = true
        state.question = asked
        state.answer("a")
        settle { state.question != null }
        assertEquals("پاسخت ثبت نشد؛ دوباره انتخاب کن.\nکد خطا: 105", state.status)
    }

    @Test fun anInterruptedStreamResumesAfterItsLastEventAndSkipsRepeats() = runBlocking {
        // One record: id, event and data lines closed by the blank line that ends it.
        fun frame(id: Long, type: String, data: String) = listOf("id: $id", "event: $type", "data: $data", "")
        // Each follow attempt pops the next list of lines, and an EOF entry ends that attempt's
        // connection.
        val attempts = ArrayDeque(
            listOf(
                frame(1, "stage", """{"stage":"x"}""") + "EOF",
                // A repeat is skipped; a gap (3 after 1) drops the connection.
                frame(1, "stage", """{"stage":"x"}""") + frame(3, "delta", """{"text":"c"}"""),
                frame(2, "delta", """{"text":"b"}""") + frame(3, "done", """{"text":"b","message_id":9}"""),
            ),
        )
        // Logs the after cursor that each attempt asks from.
        val cursors = mutableListOf<Long>()
        val source = JsonChatSource(
            get = { _, _ -> JSONObject() },
            post = { _, _ -> JSONObject() },
            lines = { path, after, onLine ->
                assertEquals("api/v1/agent/runs/5/events/", path)
                cursors += after
                for (line in attempts.removeFirst()) if (line == "EOF") throw EOFException() else onLine(line)
            },
        )
        val events = mutableListOf<ChatEvent>()
        source.follow(5) { events += it }
        // The first attempt starts at 0. After record 1, both later attempts resume from 1,
        // because the gap drops the connection before record 3 counts.
        assertEquals(listOf(0L, 1L, 1L), cursors)
        // Exactly one stage, the delta b and then done are emitted: the repeat and the record
        // after the gap add nothing.
        assertEquals(listOf(ChatEvent.Stage("x"), ChatEvent.Delta("b"), ChatEvent.Done("b", 9)), events)
    }

    @Test fun aPlainRunsStreamIsTriedFourTimesThenFails() = runBlocking {
        var attempts = 0
        // Every attempt ends in EOF at once.
        val source = JsonChatSource(get = { _, _ -> JSONObject() }, post = { _, _ -> JSONObject() }, lines = { _, _, _ -> attempts++; throw EOFException() })
        // After four attempts, follow gives up with ChatStreamInterrupted rather than passing on
        // the EOFException.
        assertTrue(runCatching { source.follow(5) {} }.exceptionOrNull() is ChatStreamInterrupted)
        assertEquals(4, attempts)
    }

    @Test fun stoppingARecoveredBrowserRunHoldsTheChatUntilItsFollowEndsWhichClearsTheBrowserState() = runBlocking {
        // A live browser run with recovery cursor 3, held open by the gate.
        val chat = Scripted().apply { active = ActiveChatRun(7, browser = true, recoveryCursor = 3); gate = CompletableDeferred() }
        val state = ConversationState(chat, this, onBrowserCall = { _, _, _ -> })
        // Opening the primary session finds the run and starts following it as a browser run.
        state.open(ChatSession(1, "اصلی", primary = true))
        settle { state.browserActive }
        // Stopping sets the stopped status at once, yet the chat stays busy while follow is still
        // held.
        state.stopRecoveredBrowser()
        settle { state.status == "اجرای قبلی مرورگر متوقف شد." }
        assertTrue(state.busy)
        chat.gate!!.complete(Unit)
        // Once the gate opens and follow returns, busy clears, the run has been cancelled once,
        // and browserActive and pageUsed are both false.
        settle { !state.busy }
        assertEquals(listOf(7L), chat.cancels)
        assertFalse(state.browserActive || state.pageUsed)
    }

    @Test fun badFramesAreDroppedOrStopTheStream() {
        val decoder = EventDecoder()
        // Feeds lines one at a time and keeps only the records the decoder completes.
        fun feed(vararg lines: String) = lines.mapNotNull { decoder.consume(it) }
        // Without an id there is no record, and the fields start again after the blank line.
        assertEquals(emptyList<StreamRecord>(), feed("event: delta", "data: {}", ""))
        // Two data lines join with a newline into one record with id 4.
        assertEquals(listOf(StreamRecord(4, "delta", "a\nb")), feed("id: 4", "event: delta", "data: a", "data: b", ""))
        // A data line of 140 000 characters throws ChatStreamInterrupted at once, before any blank
        // line ends the record.
        assertThrows(ChatStreamInterrupted::class.java) { feed("id: 5", "event: delta", "data: " + "x".repeat(140_000)) }
        // An unknown event type decodes to null, while a delta with no text throws JSONException.
        assertNull(StreamRecord(1, "mystery", "{}").event())
        assertThrows(JSONException::class.java) { StreamRecord(1, "delta", "{}").event() }
        // A question with no question_id and no choices yields a TaskQuestion whose question is
        // null.
        assertEquals(ChatEvent.TaskQuestion(3, null), StreamRecord(1, "task_question", """{"task_id":3,"choices":[]}""").event())
        val asked = StreamRecord(
            1, "task_question",
            """{"task_id":3,"question_id":"q","pick":20,"cart":true,"choices":[{"id":"a","label":"A","quantity":35}]}""",
        ).event() as ChatEvent.TaskQuestion
        // A pick of 20 with one choice comes out as 8, and that choice's quantity of 35 comes out
        // as 20.
        assertEquals(8, asked.question!!.pick)
        assertEquals(mapOf("a" to 20), asked.question!!.quantities)
        // A product with a blank title is dropped from the list.
        val shown = StreamRecord(1, "products", """{"heading":"h","products":[{"title":"x"},{"title":" "}]}""").event() as ChatEvent.Products
        assertEquals(listOf("x"), shown.products.map { it.title })
    }

    @Test fun onlyHttpsLinksOfTheListedShopsAreKept() {
        // Only an https link whose host is a listed shop is kept.
        assertEquals("https://www.digikala.com/p/1", shopUrl("https://www.digikala.com/p/1"))
        // Each of these gives null: plain http, a user-info part before the host, a host that only
        // ends with a shop's name, a relative path, and an unlisted host.
        for (bad in listOf("http://www.digikala.com/p/1", "https://x@digikala.com/", "https://notdigikala.com/", "/p/1", "https://example.com/")) {
            assertNull(bad, shopUrl(bad))
        }
        val product = parseProduct(
            JSONObject(
                """{"title":" گوشی ","price":"۱۰۰ تومان","image_url":"https://example.com/x.jpg","url":"https://torob.com/p/1",
                   "discount_percent":120,"rating":9,"specs":["a"," ","c","d"]}""",
            ),
        )!!
        // The title is trimmed, the image on an unlisted host is dropped, and the url on a listed
        // host is kept.
        assertEquals("گوشی", product.title)
        assertNull(product.imageUrl)
        assertEquals("https://torob.com/p/1", product.url)
        // A discount of 120 percent and a rating of 9 both come back null.
        assertNull(product.discount)
        assertNull(product.rating)
        // The blank spec goes, and d is not kept either.
        assertEquals(listOf("a", "c"), product.specs)
    }

    @Test fun pricesReadAsTomanAndBarsSortCheapestFirst() {
        // Persian digits with a separator read as 12 500; a decimal before the million word scales
        // to 2 500 000.
        assertEquals(12_500L, tomanOf("۱۲٬۵۰۰ تومان"))
        assertEquals(2_500_000L, tomanOf("2.5 میلیون"))
        // Rials divide by ten, so 50 000 rials give 5 000 toman; 5 rials and text without a number
        // both give null.
        assertEquals(5_000L, tomanOf("50000 ریال"))
        assertNull(tomanOf("5 ریال"))
        assertNull(tomanOf("تماس بگیرید"))
        val cheap = ChatProduct("a", "200 هزار")
        val dear = ChatProduct("b", "1,000,000")
        // The product with an empty price gets no bar, and the rest sort ascending, so 200
        // thousand comes before one million.
        assertEquals(listOf(cheap, dear), priceBars(listOf(dear, ChatProduct("c", ""), cheap)).map { it.product })
    }

    @Test fun theTurnEndsAfterAWindowOfQuietOnceSpeechHeldLongEnough() {
        // feed takes a level and a buffer length in ms, and returns true once the turn ends.
        SilenceDetector().run {
            // Quiet from the start ends the turn after the 3.5 s window: the 55th 64 ms buffer.
            assertFalse((1..54).any { feed(0f, 64) })
            // 54 buffers make 3 456 ms; the 55th reaches 3 520 ms, past the 3.5 s window.
            assertTrue(feed(0f, 64))
        }
        SilenceDetector().run {
            // Loud stretches shorter than 300 ms don't count as speech, nor do broken ones.
            repeat(4) { feed(0.1f, 64) }
            // One quiet buffer breaks the stretch, so the next four loud buffers count again from
            // zero.
            feed(0f, 64)
            repeat(4) { feed(0.1f, 64) }
            assertFalse(speechHeard)
            // The fifth loud buffer in a row makes 320 ms, enough to count as speech.
            feed(0.1f, 64)
            assertTrue(speechHeard)
            // A level between the two thresholds neither ends the turn nor resets the quiet.
            assertFalse((1..60).any { feed(0.02f, 64) })
            // The quiet that follows still needs its full 55 buffers, so the middle-level buffers
            // added nothing to the window.
            assertFalse((1..54).any { feed(0f, 64) })
            assertTrue(feed(0f, 64))
        }
    }
}
