/*
 * Fetches the events for a date from the source as a map of day to event list.
 */
package ir.brasalio.present.feature.home

import java.time.LocalDate

suspend fun loadDate(source: HomeSource, date: LocalDate): Map<LocalDate, List<HomeEvent>> =
    source.load(date).days
