/*
 * Implements ChatSource over injected JSON transport functions. get and post send query maps or
 * JSON bodies to paths under the agent API root, and the companion helpers session and page turn
 * the JSONObject replies into chat types. Delete, image upload and image download rely on optional
 * functions and throw UnsupportedOperationException when those were not supplied. Run progress
 * comes from the lines stream function, which followWithLimit reads as numbered event records. It
 * delivers each event once and in order, and reconnects from the last consumed id until a terminal
 * event arrives, the attempts run out or the timeout fires.
 */
package ir.brasalio.present.feature.chat

import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject

/**
 * get takes a path and query parameters. post takes a path and a body. lines takes a path and a
 * starting cursor, and invokes its callback once per received line.
 */
class JsonChatSource(
    private val get: suspend (String, Map<String, String>) -> JSONObject,
    private val post: suspend (String, JSONObject) -> JSONObject,
    internal val lines: suspend (String, Long, suspend (String) -> Unit) -> Unit,
    private val remove: (suspend (String) -> JSONObject)? = null,
    private val upload: (suspend (String, ByteArray, String) -> JSONObject)? = null,
    private val download: (suspend (String) -> ByteArray)? = null,
) : ChatSource {
    /**
     * A null before sends no query parameter, so the first page is requested.
     */
    override suspend fun sessions(before: Long?): ChatPage<ChatSession> =
        page(get("$root/sessions/", cursor(before)), ::session)

    override suspend fun primary(): ChatSession =
        session(get("$root/sessions/primary/", emptyMap()))

    override suspend fun history(sessionId: Long, before: Long?): ChatPage<ChatMessage> =
        page(get("$root/sessions/$sessionId/messages/", cursor(before))) {
            ChatMessage(
                id = it.getLong("id"),
                role = it.getString("role"),
                text = it.getString("content"),
                imageId = if (it.isNull("image_id")) null else it.getLong("image_id"),
            )
        }

    override suspend fun create(title: String): ChatSession =
        session(post("$root/sessions/", JSONObject().put("title", title)))

    override suspend fun create(title: String, agentId: Long): ChatSession =
        session(
            post(
                "$root/sessions/",
                JSONObject().put("title", title).put("agent", agentId),
            ),
        )

    override suspend fun delete(sessionId: Long) {
        // Without an injected remove function, deleting is unsupported. When remove is present,
        // its JSON reply is ignored.
        val remove = remove ?: throw UnsupportedOperationException()
        remove("$root/sessions/$sessionId/")
    }

    override suspend fun restore(sessionId: Long): ChatSession =
        session(post("$root/sessions/$sessionId/restore/", JSONObject()))

    /**
     * The client UUID is sent as a string. The reply must carry both the run id and the id of the
     * stored user message, or getLong throws.
     */
    override suspend fun submit(sessionId: Long, clientId: UUID, text: String): ChatRun {
        val response = post(
            "$root/sessions/$sessionId/runs/",
            JSONObject().put("client_id", clientId.toString()).put("content", text),
        )
        return ChatRun(response.getLong("id"), response.getLong("user_message_id"))
    }

    override suspend fun uploadImage(jpeg: ByteArray): Long {
        val upload = upload ?: throw UnsupportedOperationException()
        return upload("$root/images/", jpeg, "image/jpeg").getLong("id")
    }

    override suspend fun submitWithImage(
        sessionId: Long,
        clientId: UUID,
        text: String,
        imageId: Long,
    ): ChatRun {
        // Uses the same endpoint and reply shape as submit, plus the id returned earlier by
        // uploadImage.
        val response = post(
            "$root/sessions/$sessionId/runs/",
            JSONObject()
                .put("client_id", clientId.toString())
                .put("content", text)
                .put("image_id", imageId),
        )
        return ChatRun(response.getLong("id"), response.getLong("user_message_id"))
    }

    override suspend fun image(imageId: Long): ByteArray {
        val download = download ?: throw UnsupportedOperationException()
        return download("$root/images/$imageId/")
    }

    /**
     * Returns the state string from the reply as the server sent it.
     */
    override suspend fun cancel(runId: Long): String =
        post("$root/runs/$runId/cancel/", JSONObject()).getString("state")

    override suspend fun note(runId: Long, text: String): Long =
        post("$root/runs/$runId/notes/", JSONObject().put("content", text))
            .getLong("message_id")

    override suspend fun answer(taskId: Long, questionId: String, choiceId: String) {
        // The answer methods post to the task job path rather than the agent root. They differ
        // only in body shape: choice_id, choice_ids or a nested cart object.
        post(
            "api/v1/tasks/jobs/$taskId/questions/$questionId/answer/",
            JSONObject().put("choice_id", choiceId),
        )
    }

    override suspend fun answerMany(taskId: Long, questionId: String, choiceIds: List<String>) {
        post(
            "api/v1/tasks/jobs/$taskId/questions/$questionId/answer/",
            JSONObject().put("choice_ids", JSONArray(choiceIds)),
        )
    }

    override suspend fun answerCart(taskId: Long, questionId: String, cart: CartAnswer) {
        post(
            "api/v1/tasks/jobs/$taskId/questions/$questionId/answer/",
            JSONObject().put(
                "cart",
                JSONObject()
                    .put("lines", JSONObject(cart.lines))
                    .put("replace", JSONArray(cart.replace))
                    .put("add", cart.add),
            ),
        )
    }

    override suspend fun activeRun(sessionId: Long): ActiveChatRun? {
        val response = get("$root/sessions/$sessionId/runs/active/", emptyMap())
        // A missing or null run means nothing is active.
        if (response.isNull("run")) return null
        val run = response.getJSONObject("run")
        val cursor = if (run.has("recovery_cursor") && !run.isNull("recovery_cursor")) {
            // Negative cursors are discarded, so -1 becomes null.
            run.getLong("recovery_cursor").takeIf { it >= 0 }
        } else {
            null
        }
        val pending = if (run.has("recovery_pending_exchange") &&
            !run.isNull("recovery_pending_exchange")
        ) {
            // A malformed UUID string yields null instead of failing the whole lookup.
            runCatching { UUID.fromString(run.getString("recovery_pending_exchange")) }.getOrNull()
        } else {
            null
        }
        return ActiveChatRun(run.getLong("id"), run.getBoolean("browser"), cursor, pending)
    }

    override suspend fun follow(runId: Long, onEvent: suspend (ChatEvent) -> Unit) =
        followWithLimit(runId, false, onEvent)

    override suspend fun followBrowser(runId: Long, onEvent: suspend (ChatEvent) -> Unit) =
        followWithLimit(runId, true, onEvent)

    override suspend fun followRecoveredBrowser(
        runId: Long,
        recoveryCursor: Long,
        pending: UUID?,
        onEvent: suspend (ChatEvent) -> Unit,
    ) = followWithLimit(runId, true, onEvent, recoveryCursor, pending)

    // Reconnects to the event stream with a growing delay, resuming after the last seen event id.
    private suspend fun followWithLimit(
        runId: Long,
        browser: Boolean,
        onEvent: suspend (ChatEvent) -> Unit,
        recoveryCursor: Long? = null,
        pending: UUID? = null,
    ) = withTimeout(if (browser) 540_000L else 100_000L) {
        // cursor holds the id of the last consumed record. It is passed to lines on every
        // reconnect, and it survives across attempts.
        var cursor = 0L
        var lastFailure: Throwable? = null
        // With 24 attempts the delays total 300 × (1 + … + 23) = 82,800 ms. With 4 attempts they
        // total 1,800 ms. Both totals sit inside their timeouts.
        repeat(if (browser) 24 else 4) { attempt ->
            if (attempt > 0) delay(300L * attempt)
            // A fresh decoder per attempt means lines from a dropped connection never feed into
            // the next one.
            val decoder = EventDecoder()
            try {
                lines("$root/runs/$runId/events/", cursor) { line ->
                    val record = decoder.consume(line) ?: return@lines
                    // Ids at or below cursor were already delivered and are skipped. A gap, such
                    // as record 7 after cursor 5, aborts the attempt, which then reconnects from
                    // 5.
                    if (record.id <= cursor) return@lines
                    if (record.id != cursor + 1) throw ChatStreamInterrupted()
                    val event = record.event()
                    // Events reach onEvent when they are non-null. BrowserCall is the exception
                    // during recovery: it is dropped if its id is at or below recoveryCursor,
                    // unless its exchangeId equals pending. For example, with recoveryCursor 10, a
                    // BrowserCall at id 8 for another exchange is skipped.
                    if (
                        event != null &&
                        (
                            event !is ChatEvent.BrowserCall ||
                                recoveryCursor == null ||
                                record.id > recoveryCursor ||
                                event.exchangeId == pending
                        )
                    ) {
                        onEvent(event)
                    }
                    // The cursor advances even for records that decode to no event or were
                    // filtered out, so they are never replayed.
                    cursor = record.id
                    if (
                        event is ChatEvent.Done ||
                        event is ChatEvent.Failed ||
                        event is ChatEvent.Cancelled
                    ) {
                        // Throwing is the only way to leave the lines callback early. The
                        // exception is caught below and ends the whole follow.
                        throw RunStreamFinished()
                    }
                }
            } catch (_: RunStreamFinished) {
                return@withTimeout
            } catch (error: ChatStreamInterrupted) {
                // A gap-triggered interrupt has no cause, so the earlier transport failure is
                // kept. Exception types not caught here propagate at once without a retry.
                lastFailure = error.cause ?: lastFailure
            } catch (error: EOFException) {
                lastFailure = error
            } catch (error: SocketException) {
                lastFailure = error
            } catch (error: SocketTimeoutException) {
                lastFailure = error
            }
        }
        // Reached only after every attempt ended without a terminal event.
        throw ChatStreamInterrupted(lastFailure)
    }

    private companion object {
        const val root = "api/v1/agent"

        /**
         * For example, before = 42 yields the query before=42.
         */
        fun cursor(before: Long?): Map<String, String> =
            if (before == null) emptyMap() else mapOf("before" to before.toString())

        /**
         * is_primary defaults to false when absent. The agent is null when the agent object is
         * missing, and a missing icon does not throw.
         */
        fun session(json: JSONObject): ChatSession =
            ChatSession(
                json.getLong("id"),
                json.getString("title"),
                json.optBoolean("is_primary", false),
                json.optJSONObject("agent")?.let {
                    ChatAgent(
                        it.getLong("id"),
                        it.getString("name"),
                        it.optString("icon"),
                    )
                },
            )

        /**
         * Rows keep the order of the results array. A null or absent next_before marks the last
         * page.
         */
        fun <T> page(json: JSONObject, parse: (JSONObject) -> T): ChatPage<T> {
            val rows = json.getJSONArray("results")
            return ChatPage(
                List(rows.length()) { parse(rows.getJSONObject(it)) },
                if (json.isNull("next_before")) null else json.getLong("next_before"),
            )
        }
    }
}
