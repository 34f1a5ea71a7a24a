/*
 * Ascending comparator on a home event's minute.
 */
package ir.brasalio.present

import ir.brasalio.present.feature.home.HomeEvent

class HomeEventMinuteOrder : Comparator<HomeEvent> {
    override fun compare(
        a: HomeEvent,
        b: HomeEvent,
    ): Int = compareValues(a.minute, b.minute)
}
