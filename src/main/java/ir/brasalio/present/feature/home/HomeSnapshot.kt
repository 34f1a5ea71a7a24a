/*
 * Bundles per-date event lists with notes and a note count; cached defaults to false.
 */
package ir.brasalio.present.feature.home

import java.time.LocalDate

data class HomeSnapshot(val days: Map<LocalDate, List<HomeEvent>>, val notes: List<HomeNote>, val noteCount: Int, val cached: Boolean = false)
