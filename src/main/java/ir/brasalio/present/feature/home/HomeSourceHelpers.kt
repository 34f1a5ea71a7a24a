/*
 * Shared helpers for reading optional JSON ids, aligning dates to Saturday-based weeks and
 * filtering one day's events.
 */
package ir.brasalio.present.feature.home

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

// Missing, null and non-positive values are all treated as absent.
internal fun JSONObject.optLongOrNull(name: String): Long? =
    if (isNull(name) || !has(name)) {
        null
    } else {
        optLong(name).takeIf { it > 0L }
    }

// Weeks start on Saturday.
fun weekStart(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))

/**
 * Past days list nothing, and future days list every event by start minute. On today, an event at
 * minute 540 lasting 60 stays listed until nowMinute reaches 600.
 */
fun upcomingEvents(events: List<HomeEvent>, selected: LocalDate, today: LocalDate, nowMinute: Int): List<HomeEvent> =
    when {
        selected < today -> emptyList()
        selected > today -> events.sortedBy { it.minute }
        else -> events.filter { it.minute + it.duration > nowMinute }.sortedBy { it.minute }
    }
