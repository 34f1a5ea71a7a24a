/*
 * Renders the home screen's data panels and builds panels from raw text. PanelBlockView draws one
 * block of a Panel by its kind: metric tiles, a sparkline, a tappable list, a note card or a
 * progress bar. Tapping a list row opens PanelItemSheet, which turns the item into a task action
 * or a navigation to the addTask route. Lists and progress bars take their rows and counts from
 * the PanelLive snapshot instead of their own data when their src is "today" or "notes".
 * deriveScreenPanel parses a pipe-separated string (title first, then entries) into a Panel,
 * calling liveHasPending on undated input, and todaySlice builds a list panel from todayItems.
 */
package ir.brasalio.present.feature.home

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import java.time.LocalDate
import java.time.ZoneId
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.brasalio.present.core.designsystem.persianDigits
import kotlin.math.abs

/**
 * Bottom sheet for one tapped list item. An item with neither url nor summary counts as a note:
 * its body falls back from value to meta, and it offers a single "add to tasks" button. An agenda
 * item offers "done" or "move to tomorrow". Either action flips the local acted flag, which swaps
 * the buttons for a confirmation text. The bottom TextButton always navigates to the addTask route
 * and then dismisses the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PanelItemSheet(item: ListItem, accent: Color, onDismiss: () -> Unit) {
    val navigate = LocalNavigate.current
    val today = LocalTodayShamsi.current
    val isNote = item.url.isEmpty() && item.summary.isEmpty()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = VisColors.CardSurface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = SP.lg, vertical = SP.sm)) {
            Text(
                item.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.meta.isNotBlank()) {
                Text(
                    item.meta,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(SP.sm))
            Text(
                if (isNote) item.value.ifBlank { item.meta } else item.summary,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = 26.sp,
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            )
            Spacer(Modifier.height(SP.md))
            // acted is remembered inside the sheet, so it resets each time the sheet opens again.
            // This lets the same item be acted on again after the sheet is reopened.
            var acted by remember { mutableStateOf(false) }
            // An item counts as agenda when its meta is either an agenda date or starts with the ⏰
            // marker. The note branch is tested first, so a note with such a meta still gets only
            // the note button.
            val isAgendaItem = isAgendaDated(item.meta) || item.meta.startsWith("⏰")
            if (isNote && !acted) {
                Button(
                    onClick = { acted = true; toggleTaskItem(item.meta, done = false, anchor = today) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) { Text("📝 افزودن به کارها", color = Color.White) }
            } else if (isAgendaItem && !acted) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SP.sm)) {
                    OutlinedButton(
                        onClick = { acted = true; toggleTaskItem(item.meta, done = true, anchor = today) },
                        modifier = Modifier.weight(1f),
                    ) { Text("✓ انجام شد") }
                    Button(
                        onClick = { acted = true; rescheduleTaskItem(item.meta, today, 1) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) { Text("↪ فردا", color = Color.White) }
                }
            } else if (acted) {
                Text("انجام شد ✓", style = MaterialTheme.typography.labelMedium, color = Color(0xFF2BB673))
            }
            // The title falls back from title to summary to a fixed label, and the details fall
            // back from value to summary to meta. Both are passed through Uri.encode, which also
            // escapes ':', so text that contains colons cannot break the colon-separated route.
            TextButton(
                onClick = {
                    val title = when {
                        item.title.isNotBlank() -> item.title
                        item.summary.isNotBlank() -> item.summary
                        else -> "یادداشت"
                    }
                    val details = item.value.ifBlank { item.summary }.ifBlank { item.meta }
                    navigate("addTask:${Uri.encode(title)}:${Uri.encode(details)}", false)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (isNote) "افزودن به کارها با میعاد" else "گفت‌وگو درباره همین", color = accent) }
        }
    }
}

/**
 * Draws one panel block. lead only affects Metric blocks, where the first tile becomes a larger,
 * full-colour headline. Items and Progress blocks whose src is "today" or "notes" read live data
 * instead of their own fields.
 */
@Composable
internal fun PanelBlockView(block: PanelBlock, accent: Color, live: PanelLive, lead: Boolean = false) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    when (block) {
        is PanelBlock.Metric -> {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                block.items.forEachIndexed { i, m ->
                    // The first metric of a lead panel is shown as a large headline.
                    val big = lead && i == 0
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(accent.copy(alpha = 0.07f))
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                    ) {
                        Text(
                            m.label,
                            fontSize = 10.5.sp,
                            color = muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            LiveValue(
                                m.value,
                                fontSize = if (big) 21.sp else 14.sp,
                                color = if (big) Color.Unspecified else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                            )
                            if (m.unit.isNotBlank()) {
                                Text(m.unit, fontSize = 10.sp, color = muted, maxLines = 1)
                            }
                        }
                        // A delta takes precedence over the note, and zero counts as a rise,
                        // getting the up arrow and green colour. money's output for the absolute
                        // delta is cut to six characters before the percent sign, so a delta of
                        // -3.25 shows a down arrow and at most six characters of money(3.25).
                        val d = m.delta
                        if (d != null) {
                            Text(
                                "${if (d >= 0) "▲" else "▼"} ${money(abs(d)).take(6)}٪",
                                fontSize = 10.5.sp,
                                color = if (d >= 0) PanelUp else PanelDown,
                            )
                        } else if (m.note.isNotBlank()) {
                            Text(m.note, fontSize = 10.5.sp, color = muted, maxLines = 1)
                        }
                    }
                }
            }
        }
        is PanelBlock.Spark -> Column {
            if (block.label.isNotBlank()) {
                Text(block.label, fontSize = 10.5.sp, color = muted)
            }
            Spacer(Modifier.height(4.dp))
            // The label is copied out for the semantics lambda. A blank label falls back to a
            // generic chart description, so screen readers always have something to announce.
            val chart = block.label
            AnimatedSparkline(
                block.points,
                accent,
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .semantics { contentDescription = chart.ifBlank { "نمودار" } },
            )
        }
        is PanelBlock.Items -> {
            // The src keys "today" and "notes" swap in the live lists; any other key uses the
            // block's own items. Either way at most five rows are kept.
            val display = when (block.src) {
                "today" -> live.today
                "notes" -> live.notes
                else -> block.items
            }.take(5)
            if (display.isEmpty()) {
                Text("چیزی برای نمایش نیست.", fontSize = 12.5.sp, color = muted)
            }
            // viewing holds the tapped row, and a non-null value keeps its sheet composed until
            // dismissal clears it. This state is remembered at this position in the when branch,
            // so it is lost if the block at this slot changes kind.
            var viewing by remember { mutableStateOf<ListItem?>(null) }
            // A row with a link opens the link sheet; the others get the task actions.
            viewing?.let { if (it.url.isNotEmpty()) PanelLinkSheet(it, accent) { viewing = null } else PanelItemSheet(it, accent) { viewing = null } }
            var expanded by remember { mutableStateOf(false) }
            // Collapsed lists show three rows and expanded ones show up to five, so the toggle
            // only appears for four or five rows. For example, five rows show three collapsed with
            // a count label of five. animateContentSize springs the height change between the two
            // states.
            val shown = if (expanded) display else display.take(3)
            Column(Modifier.animateContentSize(spring(dampingRatio = 0.9f, stiffness = 300f))) {
            // A divider is drawn before every row except the first. Done rows are dimmed to 55%
            // alpha and struck through.
            shown.forEachIndexed { i, x ->
                if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { viewing = x }
                        .padding(horizontal = 2.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            x.title,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (x.done) 0.55f else 1f),
                            textDecoration = if (x.done) TextDecoration.LineThrough else null,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (x.meta.isNotBlank()) {
                            Text(x.meta, fontSize = 10.5.sp, color = muted, maxLines = 1)
                        }
                    }
                    if (x.value.isNotBlank()) {
                        Text(
                            x.value.persianDigits(),
                            fontSize = 11.5.sp,
                            color = accent,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                    // The chevron marks rows with a url or summary. These are exactly the rows the
                    // sheet does not treat as notes.
                    if (x.url.isNotEmpty() || x.summary.isNotEmpty()) {
                        Text("‹", fontSize = 15.sp, color = muted, modifier = Modifier.padding(start = 6.dp))
                    }
                }
            }
            // The count label uses display.size, the already-capped list, not the full source
            // length.
            if (display.size > 3) {
                Text(
                    if (expanded) "کمتر" else "همه (${display.size.toString().persianDigits()})",
                    fontSize = 11.5.sp,
                    color = accent,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { expanded = !expanded }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("panel-list-more"),
                )
            }
            }
        }
        is PanelBlock.Note -> Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(accent.copy(alpha = 0.07f))
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.width(3.dp).height(42.dp).clip(RoundedCornerShape(3.dp)).background(accent))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("هدف پنل", fontSize = 10.5.sp, color = accent, fontWeight = FontWeight.SemiBold)
                Text(
                    block.text,
                    fontSize = 12.5.sp,
                    lineHeight = 20.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        is PanelBlock.Progress -> {
            // For src "today" the bar shows live done items against all live today items. Any
            // other src uses the block's own label, value and max.
            val (lbl, value, max) = if (block.src == "today") {
                Triple("انجام\u200cشده\u0654 امروز", live.todayDone.toDouble(), live.today.size.toDouble())
            } else {
                Triple(block.label, block.value, block.max)
            }
            // A max of zero or less gives an empty bar instead of dividing by it. Otherwise the
            // ratio is clamped, so 3 of 4 fills 0.75 and 5 of 4 fills the whole bar.
            val frac = if (max > 0.0) (value / max).coerceIn(0.0, 1.0).toFloat() else 0f
            Column {
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
                    Text(lbl, fontSize = 11.sp, color = muted, modifier = Modifier.weight(1f))
                    Text(
                        "${money(value)} از ${money(max)}",
                        fontSize = 12.sp,
                    )
                }
                Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(6.dp)).background(accent.copy(alpha = 0.14f))) {
                    Box(Modifier.fillMaxWidth(frac).height(6.dp).clip(RoundedCornerShape(6.dp)).background(accent))
                }
            }
        }
    }
}

/**
 * Builds a Panel from a pipe-separated string whose first non-blank piece is the title. It returns
 * null when there are no entries, or when no entry looks dated and liveHasPending(raw) is false.
 */
private fun deriveScreenPanel(raw: String, live: PanelLive): Panel? {
    val lines = raw.split("|").map { it.trim() }.filter { it.isNotBlank() }
    if (lines.size < 2) return null
    val title = lines.first()
    // An entry counts as money when it contains any of the listed currency words.
    fun isMoney(t: String) = listOf("تومان", "ت.", "ريال", "ریال", "هزار").any { t.contains(it) }
    // Matches a date-like run: two to four digits, a '-' or '/', then two groups of one or two
    // digits, in ASCII or Persian digits. For example, 1403/05/12 matches.
    fun isDated(t: String) = Regex("[۰-۹0-9]{2,4}[-/][۰-۹0-9]{1,2}[-/][۰-۹0-9]{1,2}").containsMatchIn(t)

    val entries = lines.drop(1)
    val money = entries.filter { isMoney(it) }
    val dated = entries.filter { isDated(it) }
    // The money and dated groups can overlap, since one entry may be in both. notes only holds
    // entries that are in neither.
    val notes = entries.filterNot { isMoney(it) || isDated(it) }

    if (dated.isEmpty() && !liveHasPending(raw)) return null
    // Keeps the first five entries and appends a line giving the remaining count in Persian
    // digits. For example, eight entries give five rows plus a line for three more.
    fun shown(items: List<String>): List<ListItem> {
        val head = items.take(5)
        val extra = (items.size - head.size).coerceAtLeast(0)
        return (if (extra == 0) head else head + "… و ${extra.persianDigits()} مورد دیگر").map { ListItem(it) }
    }

    // Money wins over dates, and dates win over notes, so only one group is listed. The money
    // metric shows how many money entries there are, not their sum.
    val blocks = when {
        money.isNotEmpty() -> listOf(
            PanelBlock.Metric(listOf(MetricItem(title, "${money.size}", "مورد"))),
            PanelBlock.Items(shown(money)),
        )
        dated.isNotEmpty() -> PanelBlock.Items(shown(dated)).let { listOf(it) }
        else -> PanelBlock.Items(shown(notes)).let { listOf(it) }
    }
    // This key names the live source for the panel: any dated entry or a calendar title gives
    // "agenda", and a task title otherwise gives "today". A blank key leaves the panel static.
    val live = when {
        isCalendarLabel(title) || dated.isNotEmpty() -> "agenda"
        isTaskLabel(title) -> "today"
        else -> ""
    }
    return Panel(title = title, blocks = blocks, live = live)
}

/**
 * Decides from a pipe-separated string whether its entries still look pending. The first piece is
 * dropped as the title.
 */
internal fun liveHasPending(raw: String): Boolean {
    val lines = raw.split("|").map { it.trim() }.filter { it.isNotBlank() }.drop(1)
    // With no entries left it returns true, so a bare title counts as pending.
    if (lines.isEmpty()) return true
    val finished = listOf("بارگذاری شد", "✓", "پرداخت شد", "انجام شد", "تمام شد", "پایان")
    // The finished markers are checked before the pending ones, so any entry containing one makes
    // the whole string not pending.
    if (lines.any { line -> finished.any { it in line } }) return false
    // Otherwise the string is pending only if an entry contains one of the three listed words or
    // matches the count regex.
    return lines.any { line ->
        line.contains("حبه") ||
            line.contains("پیک") ||
            line.contains("چرخه") ||
            Regex("مورد\\s*[۲-۹2-9٢-٩]").containsMatchIn(line)
    }
}

/**
 * Builds a list panel from today's items that pass select, keeping at most five. It returns null
 * when none pass, so callers can skip the panel.
 */
private fun todaySlice(select: (TodayItem) -> Boolean, title: String): Panel? {
    val rows = todayItems().filter(select).take(5)
    if (rows.isEmpty()) return null
    // Each row passes the item's note, its time and a check mark for done items, or an empty
    // string, as the first three ListItem arguments.
    return Panel(title = title, blocks = listOf(PanelBlock.Items(rows.map { ListItem(it.note, it.time, if (it.done) "✓" else "") })))
}

/** Opens an in-app route such as "addTask:<title>:<details>"; the flag replaces the current page. */
val LocalNavigate = staticCompositionLocalOf<(String, Boolean) -> Unit> { { _, _ -> } }

/** Today's date in Iran, the day that to-do items are anchored to. */
val LocalTodayShamsi = staticCompositionLocalOf { LocalDate.now(ZoneId.of("Asia/Tehran")) }

// Colours and spacing of the item sheet.
internal object VisColors {
    val CardSurface: Color @Composable get() = MaterialTheme.colorScheme.surface
}

internal object SP {
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
}

// A date such as 1403/05/12 (or 2024-08-02) anywhere in the text.
private val agendaDate = Regex("[۰-۹0-9]{2,4}[-/][۰-۹0-9]{1,2}[-/][۰-۹0-9]{1,2}")

fun isAgendaDated(text: String): Boolean = agendaDate.containsMatchIn(text)

fun isCalendarLabel(title: String): Boolean =
    listOf("تقویم", "برنامه", "calendar", "agenda").any { it in title.lowercase() }

fun isTaskLabel(title: String): Boolean =
    listOf("کار", "تسک", "task", "todo").any { it in title.lowercase() }

/** A panel built on the phone: its title, blocks and the live source it follows ("today", "agenda" or ""). */
private data class Panel(val title: String, val blocks: List<PanelBlock>, val live: String = "")

/** One local to-do item: its text, its time (or blank) and whether it is done. */
data class TodayItem(val note: String, val time: String, val done: Boolean)

// The local to-do items, each under the day it belongs to.
private val taskItems = mutableListOf<Pair<LocalDate, TodayItem>>()

/** Today's local to-do items, in the order they were added. */
fun todayItems(): List<TodayItem> = synchronized(taskItems) {
    val today = LocalDate.now(ZoneId.of("Asia/Tehran"))
    taskItems.filter { it.first == today }.map { it.second }
}

/** Marks the item [text] of day [anchor] done or not done, adding it when it isn't there yet. */
fun toggleTaskItem(text: String, done: Boolean, anchor: LocalDate) {
    synchronized(taskItems) {
        val i = taskItems.indexOfFirst { it.first == anchor && it.second.note == text }
        if (i >= 0) taskItems[i] = anchor to taskItems[i].second.copy(done = done)
        else taskItems += anchor to TodayItem(text, "", done)
    }
}

/** Moves the item [text] of day [anchor] [days] days on, adding it there when it isn't there yet. */
fun rescheduleTaskItem(text: String, anchor: LocalDate, days: Int) {
    synchronized(taskItems) {
        val i = taskItems.indexOfFirst { it.first == anchor && it.second.note == text }
        val item = if (i >= 0) taskItems.removeAt(i).second else TodayItem(text, "", false)
        taskItems += anchor.plusDays(days.toLong()) to item
    }
}

private fun Int.persianDigits(): String = toString().persianDigits()

/** A line chart of [points], drawn in from the leading edge whenever the points change. */
@Composable
internal fun AnimatedSparkline(points: List<Double>, color: Color, modifier: Modifier = Modifier) {
    val reveal = remember(points) { Animatable(0f) }
    LaunchedEffect(points) { reveal.animateTo(1f, tween(700)) }
    Canvas(modifier) {
        val low = points.min()
        val span = (points.max() - low).takeIf { it > 0.0 } ?: 1.0
        val step = size.width / (points.size - 1).coerceAtLeast(1)
        val line = Path()
        points.forEachIndexed { i, v ->
            val x = i * step
            val y = size.height * (1f - ((v - low) / span).toFloat())
            if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
        }
        clipRect(right = size.width * reveal.value) {
            drawPath(line, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}
