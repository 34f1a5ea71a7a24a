/*
 * Starts one loadDate call per week, all inside a single coroutine scope.
 */
package ir.brasalio.present.feature.home

import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Loads all weeks concurrently and returns their day maps in the order of the given weeks.
suspend fun loadWeeks(source: HomeSource, weeks: List<LocalDate>): List<Map<LocalDate, List<HomeEvent>>> = coroutineScope {
    // If any load throws, coroutineScope cancels the remaining loads and rethrows that failure.
    weeks.map { week -> async { loadDate(source, week) } }.awaitAll()
}
