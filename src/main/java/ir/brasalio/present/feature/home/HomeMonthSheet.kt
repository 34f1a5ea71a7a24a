/*
 * Shows a full-screen month calendar in the solar calendar. The month comes from the `shown` date,
 * and the prev, next and today buttons move it. For each month, a coroutine fetches that month's
 * days from `HomeSource`, then fetches every overlapping week's events at the same time and merges
 * them into one per-day map. The grid is drawn from those results. Tapping any cell reports its
 * date through `onSelect`.
 */
package ir.brasalio.present.feature.home

import android.icu.util.Calendar
import android.icu.util.TimeZone
import android.icu.util.ULocale
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.brasalio.present.core.designsystem.CircleIconButton
import ir.brasalio.present.core.designsystem.LocalPresentDark
import ir.brasalio.present.core.designsystem.MotionDialog
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.persianDigits
import ir.brasalio.present.core.designsystem.scrollFade
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Palette for event chips; monthEventColor picks an entry by hash, so the same event keeps its
 * color across recompositions and months.
 */
private val monthEventColors = listOf(
    Color(0xFF4134E2),
    Color(0xFFD4870B),
    Color(0xFF1F9D63),
    Color(0xFFD64545),
    Color(0xFF3478C9)
)

private val tehranZone: ZoneId = ZoneId.of("Asia/Tehran")

// Solar month names, Farvardin first, and weekday initials, Saturday first.
private val months = listOf(
    "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
    "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند",
)
internal val weekdays = listOf("ش", "ی", "د", "س", "چ", "پ", "ج")

/** The solar (Persian) calendar at noon of [date] in Tehran. */
internal fun solarCalendar(date: LocalDate): Calendar =
    Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"), ULocale("fa_IR@calendar=persian")).apply {
        timeInMillis = date.atTime(12, 0).atZone(tehranZone).toInstant().toEpochMilli()
    }

// Picks a stable color per event from its id, or its title when it has no id.
private fun monthEventColor(event: HomeEvent): Color {
    // The id hash takes priority, so renaming an event that has an id does not change its color.
    val key = event.id?.hashCode() ?: event.title.hashCode()
    // Masking with 0x7fffffff clears the sign bit so the modulo is never negative, e.g. a hash of
    // -7 becomes 2147483641, and 2147483641 % 5 gives index 1.
    return monthEventColors[(key and 0x7fffffff) % monthEventColors.size]
}

/**
 * Moves the date by whole solar months through the calendar from solarCalendar, then reads the
 * resulting instant back as a Tehran-zone LocalDate.
 */
private fun shiftedSolarMonth(date: LocalDate, amount: Int): LocalDate {
    val calendar = solarCalendar(date).apply { add(Calendar.MONTH, amount) }
    return Instant.ofEpochMilli(calendar.timeInMillis).atZone(tehranZone).toLocalDate()
}

/**
 * Callers own the selected date and the dismissal; this composable only moves its own browsing
 * position and reports taps. Any change to `selected` restarts browsing from that date.
 */
@Composable
fun HomeMonthSheet(
    source: HomeSource,
    selected: LocalDate,
    onDismiss: () -> Unit,
    onSelect: (LocalDate) -> Unit
) {
    // Keyed on `selected`, so a new selection from outside discards whatever month the user had
    // browsed to.
    var shown by remember(selected) { mutableStateOf(selected) }
    val calendar = remember(shown) { solarCalendar(shown) }
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH) + 1
    // These three states are keyed on year and month, so moving to another month resets to the
    // loading state, clears stale events and clears any earlier failure before the effect runs.
    var daysResult by remember(year, month) { mutableStateOf<List<LocalDate>?>(null) }
    var eventsByDay by remember(year, month) { mutableStateOf(emptyMap<LocalDate, List<HomeEvent>>()) }
    var failed by remember(year, month) { mutableStateOf(false) }
    // Not keyed, so the counter survives month changes; bumping it only serves to relaunch the
    // effect below.
    var attempt by remember { mutableIntStateOf(0) }
    // Relaunches, cancelling the previous run, whenever the source, the displayed month or the
    // retry counter changes.
    LaunchedEffect(source, year, month, attempt) {
        failed = false
        try {
            val result = source.month(year, month)
            // Days are published before any week request, so the grid can draw while events are
            // still loading.
            daysResult = result.keys.toList()
            val days = result.keys.toList()
            // An empty month stops here, leaving eventsByDay empty and the grid hidden.
            val firstDay = days.firstOrNull() ?: return@LaunchedEffect
            // Week starts from the week of the first day, stepping seven days while not past the
            // last day, so every week that overlaps the month is fetched once.
            val eventWeeks = generateSequence(weekStart(firstDay)) { it.plusDays(7) }
                .takeWhile { it <= days.last() }
                .toList()
            // coroutineScope waits for all week requests; if one throws, the others are cancelled
            // and the exception reaches the catch below.
            val weeklyEvents = coroutineScope {
                eventWeeks.map { week -> async { loadDate(source, week) } }.awaitAll()
            }
            // Merges the weekly maps in order; if two weeks returned the same date, the later
            // week's entry wins.
            eventsByDay = weeklyEvents.fold(emptyMap()) { total, week -> total + week }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure daysResult may already be set, so the grid still shows alongside the
            // retry message, just without events.
            failed = true
        }
    }
    val colors = MaterialTheme.colorScheme
    // Read on every recomposition in the Tehran zone, and used both for the highlight and for the
    // today button.
    val today = LocalDate.now(tehranZone)
    val paper = if (LocalPresentDark.current) colors.surface else Color.White
    val ink = if (LocalPresentDark.current) colors.onSurface else Color(0xFF111111)
    val line = ink.copy(alpha = .14f)
    // closing is the dismiss action handed to the back button; progress drives the entrance
    // animation below.
    MotionDialog(onDismiss, 320) { progress, closing ->
        Column(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Fades in faster than progress: at 0.5 the alpha is 0.64, and it reaches full
                    // opacity at about 0.78.
                    alpha = (progress() * 1.28f).coerceAtMost(1f)
                    // Slides up from 16dp below its resting place to zero as progress reaches 1.
                    translationY = (1f - progress()) * 16.dp.toPx()
                }
                .background(paper)
                .systemBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                Arrangement.spacedBy(8.dp),
                Alignment.CenterVertically
            ) {
                // months is indexed from zero while month was converted to 1-based, hence the
                // minus one.
                Text(
                    months[month - 1] + " " + year.toString().persianDigits(),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    color = ink,
                    fontWeight = FontWeight.Bold
                )
                CircleIconButton(PresentIcon.Back, "بستن تقویم", closing)
            }
            val monthScroll = rememberScrollState()
            Column(
                Modifier
                    .weight(1f)
                    .testTag("home-month")
                    .scrollFade(monthScroll)
                    .verticalScroll(monthScroll),
                Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The same chevron icon rotated 180 degrees serves as the previous arrow;
                    // navigation stops at the first month of year 1300.
                    CircleIconButton(
                        PresentIcon.Chevron, "ماه قبل", { shown = shiftedSolarMonth(shown, -1) },
                        Modifier.graphicsLayer { rotationZ = 180f },
                        enabled = year > 1300 || month > 1
                    )
                    // Jumping to today within the month already shown leaves year and month
                    // unchanged, so nothing is refetched.
                    TextButton({ shown = today }, Modifier.weight(1f)) { Text("امروز") }
                    CircleIconButton(
                        PresentIcon.Chevron, "ماه بعد", { shown = shiftedSolarMonth(shown, 1) },
                        enabled = year < 1500 || month < 12
                    )
                }
                // The failure message takes precedence over the loading text; retry bumps attempt,
                // and the effect clears failed as it starts.
                if (failed) {
                    Text("دریافت تقویم ماه ممکن نشد.")
                    TextButton({ attempt++ }) { Text("تلاش دوباره") }
                } else if (daysResult == null) {
                    Text("در حال دریافت تقویم ماه…", color = colors.onSurfaceVariant)
                }
                // An empty list means loading, failed before days arrived, or an empty month; in
                // all three no grid is drawn.
                val days = daysResult.orEmpty()
                val monthStart = days.firstOrNull()
                if (monthStart != null) {
                    val monthEnd = days.last()
                    // The grid runs from the week start of the first day to six days after the
                    // week start of the last day. That gives whole rows of seven when both week
                    // starts fall on the same weekday.
                    val gridStart = weekStart(monthStart)
                    val gridEnd = weekStart(monthEnd).plusDays(6)
                    val cells = generateSequence(gridStart) { it.plusDays(1) }
                        .takeWhile { it <= gridEnd }
                        .toList()
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .border(1.dp, line, RoundedCornerShape(16.dp))
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            weekdays.forEach { name ->
                                Text(
                                    name,
                                    Modifier.weight(1f),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = ink,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        HorizontalDivider(color = line)
                        // Dividers go between rows only, not above the first.
                        cells.chunked(7).forEachIndexed { weekIndex, week ->
                            if (weekIndex > 0) HorizontalDivider(color = line)
                            Row(Modifier.fillMaxWidth()) {
                                // Vertical 1dp separators precede every column except the first,
                                // so a row has seven cells and six lines.
                                repeat(7) { dayIndex ->
                                    if (dayIndex > 0) Box(
                                        Modifier
                                            .width(1.dp)
                                            .heightIn(min = 86.dp)
                                            .background(line)
                                    )
                                    val day = week[dayIndex]
                                    // Padding days from neighbouring months are drawn at 0.38
                                    // alpha but remain clickable.
                                    val inMonth = day >= monthStart && day <= monthEnd
                                // Remembered per date so the calendar is not rebuilt for every
                                // cell on each recomposition.
                                val dayNumber = remember(day) { solarCalendar(day).get(Calendar.DAY_OF_MONTH) }
                                Column(
                                        Modifier
                                            .weight(1f)
                                            .heightIn(min = 86.dp)
                                            .clickable { onSelect(day) }
                                            .testTag("home-month-day-$day")
                                            .padding(horizontal = 2.dp, vertical = 4.dp)
                                            .alpha(if (inMonth) 1f else .38f),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.spacedBy(2.dp)
                                    ) {
                                        // Only today gets a filled circle; other days keep a
                                        // transparent one so numbers stay aligned.
                                        Box(
                                            Modifier
                                                .size(26.dp)
                                                .clip(CircleShape)
                                                .background(if (day == today) colors.primary else Color.Transparent),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                dayNumber.toString().persianDigits(),
                                                color = if (day == today) colors.onPrimary else ink,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                        // Empty until the weekly requests finish, and also after a
                                        // failed fetch.
                                        val events = eventsByDay[day].orEmpty()
                                        // At most three event chips fit in a cell, each clipped to
                                        // one line with an ellipsis.
                                        events.take(3).forEach { event ->
                                            val eventColor = monthEventColor(event)
                                            Text(
                                                event.title,
                                                Modifier
                                                    .fillMaxWidth()
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .background(eventColor.copy(alpha = .16f))
                                                    .padding(horizontal = 3.dp, vertical = 1.dp),
                                                color = eventColor,
                                                fontSize = 8.5.sp,
                                                lineHeight = 12.sp,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1
                                            )
                                        }
                                        // Summarises the rest, e.g. five events show three chips
                                        // and "+2" in Persian digits.
                                        if (events.size > 3) {
                                            Text(
                                                "+${(events.size - 3).toString().persianDigits()}",
                                                color = colors.onSurfaceVariant,
                                                fontSize = 8.5.sp
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Fixed hint at the end of the scrolling content, shown whether or not the month
                // loaded.
                Text(
                    "برای افزودن یا تغییر برنامه، به ویس بگو؛ مثلاً «فردا ساعت ۱۰ جلسه بذار».",
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = ink.copy(alpha = .70f),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
