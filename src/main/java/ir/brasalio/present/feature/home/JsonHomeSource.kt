/*
 * Adapts the home screen's panels, weekly planner, notes and note categories to JSON endpoints
 * reached through the injected functions. Each method builds a relative path plus either a query
 * map or a JSON body, calls one function, and parses the returned object into domain types.
 * Nothing is stored between calls, so every method goes straight to the injected functions. load
 * merges two reads, the planner week and the home note previews, into one snapshot. deleteEvent
 * and restoreEvent share eventPath, so both need an event with a non-null id.
 */
package ir.brasalio.present.feature.home

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * [HomeSource] over JSON endpoints. [get] reads and [patch] updates; the optional
 * [post] and [delete] are required only by the calls that use them, which fail
 * when they are absent.
 */
class JsonHomeSource(
    private val get: suspend (String, Map<String, String>) -> JSONObject,
    private val patch: suspend (String, JSONObject) -> JSONObject,
    private val post: (suspend (String, JSONObject) -> JSONObject)? = null,
    private val delete: (suspend (String) -> Unit)? = null,
) : HomeSource {

  override suspend fun panels(): List<HomePanel> = parsePanels(get("api/v1/panels/", emptyMap()))

  override suspend fun deletePanel(id: Long) {
    // checkNotNull throws IllegalStateException before any request when no delete function was
    // supplied.
    checkNotNull(delete).invoke("api/v1/panels/$id/")
  }

  override suspend fun orderPanels(ids: List<Long>) {
    // The ids are sent in the order given, so the list order is the panel order the endpoint
    // receives.
    val body = JSONObject().put("ids", JSONArray(ids))
    checkNotNull(post).invoke("api/v1/panels/order/", body)
  }

  override suspend fun panelPreferences(): HomePanelPreferences = parsePanelPreferences(get("api/v1/panels/preferences/", emptyMap()))

  override suspend fun setPanelSuggestions(enabled: Boolean) {
    val body = JSONObject().put("suggestions_enabled", enabled)
    patch("api/v1/panels/preferences/", body)
  }

  override suspend fun acceptPanelSuggestion(id: Long) {
    checkNotNull(post).invoke("api/v1/panels/suggestions/$id/accept/", JSONObject())
  }

  override suspend fun dismissPanelSuggestion(id: Long) {
    checkNotNull(post).invoke("api/v1/panels/suggestions/$id/dismiss/", JSONObject())
  }

  override suspend fun refreshPanels(): Boolean {
    val body = JSONObject()
    // optInt yields 0 when "queued" is missing or not numeric, so the result is true only for a
    // positive count.
    return checkNotNull(post).invoke("api/v1/panels/refresh/", body).optInt("queued") > 0
  }

  override suspend fun load(start: LocalDate): HomeSnapshot {
    val body = get("api/v1/planner/week/", mapOf("start" to start.toString()))
    val days = body.getJSONObject("days")
    // Offsets 0 through 6 give start and the six following days, each looked up by the ISO string
    // from LocalDate.toString. getJSONArray throws JSONException if any of those seven keys is
    // missing, which fails the whole load.
    val map = (0L..6L).associate { offset ->
      val day = start.plusDays(offset)
      val array = days.getJSONArray(day.toString())
      day to (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        val source = o.optJSONObject("source")
        // A row without a "source" object is never recurring, because the safe call yields null
        // and null is not equal to "recurring".
        val recurring = source?.optString("kind") == "recurring"
        val editable = o.optBoolean("editable")
        HomeEvent(
          title = o.getString("title"),
          description = o.optString("description"),
          minute = o.getInt("start_minute"),
          duration = o.getInt("duration_minutes"),
          // Only editable rows carry an id: the source's id for recurring rows, the
          // row's own id otherwise; non-positive ids count as absent.
          id = if (!editable) null else if (recurring) source?.optLong("id")?.takeIf { it > 0L } else o.optLong("id").takeIf { it > 0L },
          recurring = recurring,
          editable = editable,
        )
      }
    }
    // The notes request runs only after the week has been parsed, and a failure here discards the
    // parsed events too.
    val notes = get("api/v1/notes/", mapOf("view" to "home"))
    return HomeSnapshot(
      days = map,
      notes = previews(notes),
      noteCount = notes.getInt("count"),
      cached = body.optBoolean("_present_cached") || notes.optBoolean("_present_cached"),
    )
  }

  override suspend fun displayName(): String {
    val body = get("api/v1/auth/me/", emptyMap())
    // JSONObject.isNull is true for both a JSON null and a missing key, so either case returns an
    // empty string rather than throwing.
    return if (body.isNull("display_name")) "" else body.getString("display_name").trim()
  }

  private fun eventPath(event: HomeEvent): String {
    // requireNotNull throws IllegalArgumentException for events without an id, which load produces
    // for every non-editable row.
    val id = requireNotNull(event.id)
    // Recurring events go to the recurring-events collection, where the id is the source's id as
    // chosen in load.
    return "api/v1/planner/${if (event.recurring) "recurring-events" else "events"}/$id/"
  }

  override suspend fun deleteEvent(event: HomeEvent) {
    checkNotNull(delete).invoke(eventPath(event))
  }

  override suspend fun restoreEvent(event: HomeEvent) {
    // eventPath already ends in a slash, so this yields ".../{id}/restore/".
    checkNotNull(post).invoke("${eventPath(event)}restore/", JSONObject())
  }

  /**
   * Shared by load and notes. Missing id, title or preview throws, while pinned, category and
   * timestamp fall back to defaults.
   */
  private fun previews(body: JSONObject): List<HomeNote> = body.getJSONArray("results").let { list ->
    (0 until list.length()).map { i ->
      val o = list.getJSONObject(i)
      HomeNote(
        id = o.getLong("id"),
        title = o.getString("title"),
        preview = o.getString("preview"),
        pinned = o.optBoolean("is_pinned"),
        categoryId = o.optLongOrNull("category_id"),
        updatedAt = o.optString("updated_at"),
      )
    }
  }

  override suspend fun notes(query: String, before: Long?, categoryId: Long?): HomeNotePage {
    val params = mutableMapOf("view" to "list")
    // Blank or whitespace-only queries send no "q" parameter at all.
    if (!query.isBlank()) params["q"] = query
    if (before != null) params["before"] = "$before"
    if (categoryId != null) params["category"] = "$categoryId"
    val body = get("api/v1/notes/", params)
    // next_before becomes null when it is null or absent, and otherwise must be a number or
    // getLong throws.
    return HomeNotePage(previews(body), if (body.isNull("next_before")) null else body.getLong("next_before"))
  }

  override suspend fun note(id: Long): HomeNoteDetail {
    val body = get("api/v1/notes/$id/", emptyMap())
    return HomeNoteDetail(
      title = body.getString("title"),
      bodyText = body.getString("body_text"),
      bodyHtml = body.getString("body_html"),
      updatedAt = body.getString("updated_at"),
      pinned = body.optBoolean("is_pinned"),
      categoryId = body.optLongOrNull("category"),
      sharedWithAssistant = body.optBoolean("is_shared_with_assistant"),
      theme = body.optString("theme", "default"),
    )
  }

  // Sends the timestamp of the edited version along with the changes.
  override suspend fun saveNote(
    id: Long,
    expected: String,
    title: String?,
    bodyHtml: String?,
    pinned: Boolean?,
    categoryId: Long?,
    shared: Boolean?,
    theme: String?,
  ) {
    // Only the supplied fields are sent.
    val body = JSONObject().put("expected_updated_at", expected)
    if (title != null) body.put("title", title)
    if (bodyHtml != null) body.put("body_html", bodyHtml)
    if (pinned != null) body.put("is_pinned", pinned)
    if (categoryId != null) body.put("category", categoryId)
    if (shared != null) body.put("is_shared_with_assistant", shared)
    if (theme != null) body.put("theme", theme)
    patch("api/v1/notes/$id/", body)
  }

  override suspend fun noteCategories(): List<HomeNoteCategory> = get("api/v1/notes/categories/", emptyMap()).getJSONArray("results").let { list ->
    (0 until list.length()).map { i ->
      val o = list.getJSONObject(i)
      // All three fields are required, so a category missing any of them makes the whole list call
      // throw.
      HomeNoteCategory(id = o.getLong("id"), name = o.getString("name"), colorToken = o.getString("color_token"))
    }
  }

  override suspend fun createNote(
    title: String,
    bodyHtml: String,
    categoryId: Long?,
    shared: Boolean,
    pinned: Boolean,
    theme: String,
  ): HomeNote {
    val body = JSONObject()
      .put("title", title)
      .put("body_html", bodyHtml)
      .put("is_shared_with_assistant", shared)
      .put("is_pinned", pinned)
      .put("theme", theme)
    // A null category leaves the key out of the body rather than sending a JSON null.
    if (categoryId != null) body.put("category", categoryId)
    val o = checkNotNull(post).invoke("api/v1/notes/", body)
    return HomeNote(
      id = o.getLong("id"),
      title = o.getString("title"),
      preview = o.optString("body_text"),
      pinned = o.optBoolean("is_pinned"),
      categoryId = o.optLongOrNull("category"),
      updatedAt = o.optString("updated_at"),
    )
  }

  override suspend fun deleteNote(id: Long) {
    checkNotNull(delete).invoke("api/v1/notes/$id/")
  }

  override suspend fun month(year: Int, month: Int): Map<LocalDate, Int> {
    val body = get("api/v1/planner/month/", mapOf("year" to "$year", "month" to "$month"))
    val days = body.getJSONObject("days")
    // Sorting before associateWith yields a map that iterates in ascending date order. Each value
    // is the length of that day's array, so a date holding three entries maps to 3.
    return days.keys().asSequence()
      .map(LocalDate::parse)
      .sorted()
      .associateWith { date -> days.getJSONArray(date.toString()).length() }
  }
}
