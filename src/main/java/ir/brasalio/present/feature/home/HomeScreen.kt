/*
 * The Home tab: the user's panels with their menus and the suggested panel, the planner's week
 * with its month sheet, and the notes with their list and editor, all read from one HomeSource.
 * A week or notes answer served by the home cache is marked as a saved copy.
 */
package ir.brasalio.present.feature.home

import android.icu.util.Calendar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.brasalio.present.DateEntryOrder
import ir.brasalio.present.HomeEventMinuteOrder
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentField
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.core.designsystem.persianDigits
import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.ErrorCodes
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Today and the current minute are both taken in this zone, so the highlighted day and the live
 * events follow this zone whatever the device's own zone is.
 */
private val tehran: ZoneId = ZoneId.of("Asia/Tehran")

// What a failed home call shows: the server's own words when it sent some, with the error code.
private fun failureText(error: Exception): String = ErrorCodes.withCode(
    when (error) {
        is HomeSignInRequired -> "برای دیدن خانه اول وارد حساب شو."
        is ApiFailure -> error.userMessage?.takeIf { it.isNotBlank() } ?: "کار انجام نشد؛ دوباره امتحان کن."
        else -> "به سرور وصل نشد؛ اینترنت را ببین و دوباره امتحان کن."
    },
    ErrorCodes.forException(error),
)

// Runs [block]; a failure other than cancellation goes to [report] and gives false.
private suspend fun attempt(report: (String) -> Unit, block: suspend () -> Unit): Boolean = try {
    block()
    true
} catch (error: CancellationException) {
    // Cancellation is rethrown so that a coroutine cancelled by a restarted LaunchedEffect or a
    // leaving composition stops quietly, instead of showing an error and returning false.
    throw error
} catch (error: Exception) {
    // The text replaces any earlier message, because each report lambda keeps only the latest
    // string.
    report(failureText(error))
    false
}

/** [onArt] asks the agent to draw a panel's artwork; without it the menu offers none. */
@Composable
fun HomeScreen(source: HomeSource, onArt: ((HomePanel) -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now(tehran) }
    // The selected day is held as an ISO string. selected is parsed from it on every
    // recomposition, and the day cells, the week drag handler and the month sheet all write it in
    // the same form.
    val selectedIso = remember { mutableStateOf(today.toString()) }
    val selected = LocalDate.parse(selectedIso.value)
    val drag = remember { mutableFloatStateOf(0f) }
    val preferences = remember { mutableStateOf(HomePanelPreferences()) }
    // reload is a counter. Bumping it restarts both the panel load and the week load, which is how
    // the actions below ask for fresh data.
    var reload by remember { mutableIntStateOf(0) }
    var panels by remember { mutableStateOf<List<HomePanel>>(emptyList()) }
    var snapshot by remember { mutableStateOf<HomeSnapshot?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Holds the id of the one panel whose menu is open, or null, so at most one menu is open at a
    // time.
    var menuFor by remember { mutableStateOf<Long?>(null) }
    var month by remember { mutableStateOf(false) }
    // The last deleted event, kept for the undo row. A later delete replaces it.
    var removed by remember { mutableStateOf<HomeEvent?>(null) }
    // The open note: its id, 0 for a new one; the notes list when allNotes is on.
    var note by remember { mutableStateOf<Long?>(null) }
    var allNotes by remember { mutableStateOf(false) }
    // Measured heights keyed by panel id. Each AgentPanel writes its own height through onHeight
    // and reads its neighbours' heights through neighbourHeight.
    val heights = remember { mutableStateMapOf<Long, Int>() }
    val report: (String) -> Unit = { message = it }

    // Runs on first composition and again each time reload changes. Panels are assigned before
    // preferences, so a failing panelPreferences call still leaves the new panels in place.
    LaunchedEffect(reload) {
        attempt(report) {
            panels = source.panels()
            preferences.value = source.panelPreferences()
        }
    }
    // While the server refreshes panels, read them again every two seconds.
    LaunchedEffect(panels) {
        // Each new list from a poll restarts this effect, because the effect is keyed on panels.
        // The loop ends once no panel is refreshing. A failed poll is reported, but the list stays
        // the same, so the loop keeps going.
        while (panels.any { it.refreshing }) {
            delay(2_000)
            attempt(report) { panels = source.panels() }
        }
    }
    // Keyed on the week's start rather than the selected day, so picking another day in the same
    // week does not reload. A reload bump does.
    LaunchedEffect(weekStart(selected), reload) {
        attempt(report) { snapshot = source.load(weekStart(selected)) }
    }

    // An open note replaces the whole screen with the editor, and the early return skips
    // everything below. Closing the editor clears note and bumps reload, so the home notes and the
    // week pick up the change.
    note?.let { id ->
        NoteEditor(source, id) { note = null; reload++ }
        return
    }
    // note is checked before allNotes, so opening a note from the list shows the editor. Closing
    // the editor then returns to the list, because allNotes is still on.
    if (allNotes) {
        NotesList(source, onOpen = { note = it }) { allNotes = false }
        return
    }

    val days = snapshot?.days.orEmpty()
    // Minutes since midnight; for example, 14:05 gives 845. The value is read during composition,
    // so it only advances when the screen recomposes.
    val now = LocalTime.now(tehran).let { it.hour * 60 + it.minute }
    // days is keyed by date, so today's events come from today's key even while another day is
    // selected.
    val live = liveFor(days[today].orEmpty(), now, snapshot?.notes.orEmpty())
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp).testTag("home"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("خانه", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The panel list is read again only if the refresh request succeeds. The refreshing
            // flags on the new list then start the polling effect above.
            TextButton(onClick = {
                scope.launch { if (attempt(report) { source.refreshPanels() }) attempt(report) { panels = source.panels() } }
            }) { Text("تازه‌سازی پنل‌ها") }
        }
        // Compared with true because snapshot is null until the first week load finishes.
        if (snapshot?.cached == true) {
            Text("نسخهٔ ذخیره‌شده؛ سرور در دسترس نیست.", color = MaterialTheme.colorScheme.tertiary, modifier = Modifier.testTag("home-cached"))
        }
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // Retry clears the message and bumps reload, which reruns the panel and week loads.
            TextButton(onClick = { message = null; reload++ }) { Text("تلاش دوباره") }
        }

        // Suggested panels: the switch, and the suggestion with accept and dismiss.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("پیشنهاد پنل تازه", Modifier.weight(1f))
            // The switch flips the local preference at once. After the toggle call, the
            // preferences are read back from the source, so the source's value replaces the
            // optimistic one.
            Switch(
                checked = preferences.value.suggestionsEnabled,
                onCheckedChange = { on ->
                    preferences.value = preferences.value.copy(suggestionsEnabled = on)
                    scope.launch {
                        toggleHomePanelSuggestions(source, on, preferences)
                        attempt(report) { preferences.value = source.panelPreferences() }
                    }
                },
                modifier = Modifier.testTag("home-suggestions"),
            )
        }
        // The suggestion shows only while suggestions are enabled. Accepting or dismissing it
        // bumps reload on success, and that reloads the preferences and with them any next
        // suggestion.
        preferences.value.suggestion?.takeIf { preferences.value.suggestionsEnabled }?.let { suggestion ->
            PanelCard(accent = panelAccents[suggestion.accent]) {
                Text("پیشنهاد: ${suggestion.title}", fontWeight = FontWeight.SemiBold)
                Text(suggestion.reason, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryButton("افزودن پنل", { scope.launch { if (attempt(report) { source.acceptSuggestion(suggestion) }) reload++ } })
                    SecondaryButton("نه، ممنون", { scope.launch { if (attempt(report) { source.dismissSuggestion(suggestion) }) reload++ } })
                }
            }
        }

        // key(panel.id) ties each AgentPanel's remembered state to its panel, so a reorder moves
        // that state with the panel rather than leaving it at the old position.
        panels.forEachIndexed { index, panel ->
            key(panel.id) {
                AgentPanel(
                    panel = panel,
                    live = live,
                    first = index == 0,
                    last = index == panels.lastIndex,
                    onEdit = null,
                    onMove = { step ->
                        val at = panels.indexOfFirst { it.id == panel.id }
                        val to = at + step
                        if (at >= 0 && to in panels.indices) {
                            // removeAt runs before add, so to indexes the list without the moved
                            // panel. For example, moving index 1 by +1 in [A, B, C] removes B to
                            // give [A, C], then inserts it at 2, giving [A, C, B].
                            val reordered = panels.toMutableList().apply { add(to, removeAt(at)) }
                            panels = reordered
                            // The new order shows immediately. If saving it fails, reload fetches
                            // the panels again and the local move is replaced by the source's
                            // order.
                            scope.launch { if (!attempt(report) { source.reorderPanels(reordered) }) reload++ }
                        }
                    },
                    onDelete = {
                        panels = panels.filter { it.id != panel.id }
                        scope.launch { if (!attempt(report) { source.removePanel(panel) }) reload++ }
                    },
                    onArt = onArt?.let { ask -> { ask(panel) } },
                    menuOpen = menuFor == panel.id,
                    onMenu = { open -> menuFor = if (open) panel.id else null },
                    neighbourHeight = { step ->
                        panels.getOrNull(panels.indexOfFirst { it.id == panel.id } + step)?.let { heights[it.id] }
                    },
                    onHeight = { heights[panel.id] = it },
                )
            }
        }

        // The planner: the selected week, swiped by week, and the selected day's events.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("برنامهٔ هفته", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { month = true }, Modifier.testTag("home-month-open")) { Text("تقویم ماه") }
        }
        // pointerInput is keyed on selected, so the drag handler is rebuilt with the current day
        // whenever the selection changes.
        Row(
            Modifier.fillMaxWidth().testTag("home-week").pointerInput(selected, HorizontalWeekDragHandler(selected, drag, selectedIso)),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each cell's weekday label comes from weekdays by its position in the sorted entries,
            // not from the date itself.
            days.entries.sortedWith(DateEntryOrder()).forEachIndexed { i, (day, events) ->
                val chosen = day == selected
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (chosen) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surface)
                        .clickable { selectedIso.value = day.toString() }
                        .testTag("home-day-$day")
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(weekdays[i], style = MaterialTheme.typography.labelSmall)
                    // The day of the month comes from solarCalendar and is shown in Persian
                    // digits. Today is bold whether or not it is selected.
                    Text(solarCalendar(day).get(Calendar.DAY_OF_MONTH).toString().persianDigits(), fontWeight = if (day == today) FontWeight.Bold else FontWeight.Normal)
                    // One dot is drawn per event, up to three, so five events show three dots. An
                    // empty day shows a space, which keeps the cell the same height.
                    Text(if (events.isEmpty()) " " else "•".repeat(minOf(events.size, 3)), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        val events = days[selected].orEmpty().sortedWith(HomeEventMinuteOrder())
        // The empty message waits for a snapshot, so it does not flash before the first load.
        if (snapshot != null && events.isEmpty()) Text("برای این روز برنامه‌ای نیست.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        events.forEach { event ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(timeLabel(event.minute), color = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f)) {
                    Text(event.title, fontWeight = FontWeight.SemiBold)
                    if (event.description.isNotBlank()) Text(event.description, style = MaterialTheme.typography.bodySmall)
                }
                // Only editable events with an id get a delete button. On success the event is
                // kept in removed for the undo row, and reload refreshes the week.
                if (event.editable && event.id != null) {
                    TextButton(onClick = {
                        scope.launch { if (attempt(report) { source.deleteEvent(event) }) { removed = event; reload++ } }
                    }) { Text("حذف") }
                }
            }
        }
        // Restoring clears the undo row only when the call succeeds; after a failure the row stays
        // so the user can try again.
        removed?.let { gone ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("«${gone.title}» حذف شد.", Modifier.weight(1f))
                TextButton(onClick = {
                    scope.launch { if (attempt(report) { source.restoreEvent(gone) }) { removed = null; reload++ } }
                }) { Text("بازگرداندن") }
            }
        }

        // The home notes.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The count is the snapshot's noteCount, shown as 0 before the first load, rather than
            // the size of the list drawn below.
            Text("یادداشت‌ها (${(snapshot?.noteCount ?: 0).toString().persianDigits()})", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // An id of 0 opens the editor for a new note.
            TextButton(onClick = { note = 0L }) { Text("یادداشت تازه") }
            TextButton(onClick = { allNotes = true }) { Text("همهٔ یادداشت‌ها") }
        }
        snapshot?.notes.orEmpty().forEach { NoteRow(it) { note = it.id } }
    }

    // Composed after the Column, so the sheet draws over the screen. Picking a day sets the
    // selection, and a day in another week restarts the week load.
    if (month) {
        HomeMonthSheet(source, selected, onDismiss = { month = false }) { day ->
            selectedIso.value = day.toString()
            month = false
        }
    }
}

/**
 * A pinned note gets a pin prefix. The preview is skipped when blank and capped at two lines.
 */
@Composable
private fun NoteRow(note: HomeNote, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onOpen).padding(8.dp)) {
        Text((if (note.pinned) "📌 " else "") + note.title, fontWeight = FontWeight.SemiBold)
        if (note.preview.isNotBlank()) Text(note.preview, style = MaterialTheme.typography.bodySmall, maxLines = 2)
    }
}

/** Every note, searched, filtered by category and paged. */
@Composable
private fun NotesList(source: HomeSource, onOpen: (Long) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf<Long?>(null) }
    var categories by remember { mutableStateOf<List<HomeNoteCategory>>(emptyList()) }
    var notes by remember { mutableStateOf<List<HomeNote>>(emptyList()) }
    // The cursor for the next page. Null means there are no more pages, which hides the more
    // button.
    var next by remember { mutableStateOf<Long?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val report: (String) -> Unit = { message = it }
    // Categories are loaded once each time the list is shown.
    LaunchedEffect(Unit) { attempt(report) { categories = source.noteCategories() } }
    // Each change of query or category reloads the first page and replaces the list. The restart
    // cancels the previous load, which attempt passes through without reporting it.
    LaunchedEffect(query, category) {
        attempt(report) {
            val page = source.notes(query, null, category)
            notes = page.notes
            next = page.nextBefore
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp).testTag("home-notes"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("همهٔ یادداشت‌ها", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onClose) { Text("بازگشت") }
        }
        PresentField(query, { query = it }, "جست‌وجو", modifier = Modifier.testTag("home-notes-search"))
        // A null entry leads the chips and stands for every category. Comparing ids selects it
        // when category is null.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (listOf<HomeNoteCategory?>(null) + categories).forEach { c ->
                val on = category == c?.id
                Text(
                    c?.name ?: "همه",
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surface)
                        .clickable { category = c?.id }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        notes.forEach { NoteRow(it) { onOpen(it.id) } }
        // Appends the page that starts at the stored cursor, using the query and category current
        // at click time, then stores the new cursor.
        next?.let { before ->
            TextButton(onClick = {
                scope.launch {
                    attempt(report) {
                        val page = source.notes(query, before, category)
                        notes = notes + page.notes
                        next = page.nextBefore
                    }
                }
            }) { Text("بیشتر") }
        }
    }
}

/** One note in the rich editor, saved against the version it was opened at; [id] 0 writes a new note. */
@Composable
private fun NoteEditor(source: HomeSource, id: Long, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<HomeNoteDetail?>(null) }
    var title by remember { mutableStateOf("") }
    var editor by remember { mutableStateOf<RichNoteEditor?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val report: (String) -> Unit = { message = it }
    // For an existing note the detail and title load once. A new note, id 0, starts blank.
    LaunchedEffect(id) {
        if (id != 0L) attempt(report) { detail = source.note(id).also { title = it.title } }
    }
    // Creates the note when no detail was loaded; otherwise it saves against the loaded updatedAt.
    // The editor closes only when the call succeeds, and a failure keeps it open with the message.
    fun save(html: String) = scope.launch {
        val done = attempt(report) {
            val current = detail
            if (current == null) source.createNote(title, html, null, false, false, "default")
            else source.saveNote(id, current.updatedAt, title = title, bodyHtml = html)
        }
        if (done) onClose()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp).testTag("home-note"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (id == 0L) "یادداشت تازه" else "یادداشت", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onClose) { Text("بازگشت") }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The fields appear only for a new note or once the detail has loaded. An existing note
        // whose load failed shows only the error and the back button.
        if (id == 0L || detail != null) {
            PresentField(title, { title = it }, "عنوان", modifier = Modifier.testTag("home-note-title"))
            // The body starts from the loaded HTML, or empty for a new note. The editor hands
            // itself over through onReady, and save stays disabled until then.
            HomeRichEditor(detail?.bodyHtml.orEmpty(), onReady = { editor = it }, onFailure = { message = "ویرایشگر از کار افتاد." })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // readHtml returns the body through a callback, and a null body saves nothing.
                PrimaryButton("ذخیره", { editor?.readHtml { html -> html?.let(::save) } }, enabled = editor != null)
                if (id != 0L) {
                    SecondaryButton("حذف یادداشت", {
                        // The editor closes only when the delete succeeds; onClose then clears
                        // note and bumps reload in HomeScreen.
                        scope.launch { if (attempt(report) { source.deleteNote(id) }) onClose() }
                    }, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
