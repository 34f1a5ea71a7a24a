/*
 * Maps the tasks jobs API onto task models: list and steps fetch pages through the injected get,
 * while cancel and answer go through post and decode the returned job with row. Paging uses
 * cursors, and each page carries the next cursor, which is null when that key is absent or JSON
 * null. Required keys are read strictly, so a missing one throws a JSONException from the suspend
 * call.
 */
package ir.brasalio.present.feature.tasks

import java.util.UUID
import org.json.JSONObject

/**
 * [TasksSource] over the `/api/v1/tasks/jobs/` endpoints. The transport is passed in
 * as [get]/[post], each returning the decoded JSON body, so this class only maps JSON
 * to task models.
 */
class JsonTasksSource(
    private val get: suspend (path: String, query: Map<String, String>) -> JSONObject,
    private val post: suspend (path: String, body: JSONObject) -> JSONObject,
) : TasksSource {

    override suspend fun list(before: Long?): TaskPage {
        // Without a cursor the query is empty and the first page is fetched, while before = 42
        // sends before=42.
        val query = if (before != null) mapOf("before" to before.toString()) else emptyMap()
        val body = get("api/v1/tasks/jobs/", query)
        val items = body.getJSONArray("results")
        val rows = (0 until items.length()).map { row(items.getJSONObject(it)) }
        val next = if (body.isNull("next_before")) null else body.getLong("next_before")
        return TaskPage(rows, next)
    }

    /**
     * The request body is an empty JSON object, and the job the server returns is decoded as the
     * updated row.
     */
    override suspend fun cancel(id: Long): TaskRow =
        row(post("api/v1/tasks/jobs/$id/cancel/", JSONObject()))

    /**
     * The question id goes into the path in its UUID string form, and the chosen id is sent in the
     * body as choice_id.
     */
    override suspend fun answer(id: Long, questionId: UUID, choiceId: String): TaskRow =
        row(
            post(
                "api/v1/tasks/jobs/$id/questions/$questionId/answer/",
                JSONObject().put("choice_id", choiceId),
            ),
        )

    override suspend fun steps(id: Long, after: Long?): TaskStepPage {
        val query = if (after != null) mapOf("after" to after.toString()) else emptyMap()
        val body = get("api/v1/tasks/jobs/$id/steps/", query)
        val items = body.getJSONArray("results")
        val steps = (0 until items.length()).map {
            val item = items.getJSONObject(it)
            TaskStep(
                id = item.getLong("id"),
                kind = item.getString("kind"),
                outcome = item.getString("outcome"),
                createdAt = epochMillis(item, "created_at"),
            )
        }
        val next = if (body.isNull("next_after")) null else body.getLong("next_after")
        return TaskStepPage(steps, next)
    }

    private fun row(json: JSONObject): TaskRow {
        // optJSONObject gives null when question is absent or not an object, which leaves the row
        // without a question.
        val questionJson = json.optJSONObject("question")
        val question = questionJson?.let {
            val choices = it.getJSONArray("choices")
            TaskQuestion(
                id = UUID.fromString(it.getString("id")),
                prompt = it.getString("prompt"),
                choices = (0 until choices.length()).map { position ->
                    val choice = choices.getJSONObject(position)
                    TaskChoice(choice.getString("id"), choice.getString("label"))
                },
            )
        }
        // The live object is optional in the same way, and inside it only run_id is required:
        // user_control defaults to false and operation to an empty string.
        val liveJson = json.optJSONObject("live")
        val live = liveJson?.let {
            TaskLive(
                runId = it.getLong("run_id"),
                userControl = it.optBoolean("user_control"),
                operation = it.optString("operation", ""),
            )
        }
        // failure_code falls back to an empty string when it is absent.
        return TaskRow(
            id = json.getLong("id"),
            title = json.getString("title"),
            state = json.getString("state"),
            failureCode = json.optString("failure_code", ""),
            question = question,
            createdAt = epochMillis(json, "created_at"),
            updatedAt = epochMillis(json, "updated_at"),
            live = live,
        )
    }
}
