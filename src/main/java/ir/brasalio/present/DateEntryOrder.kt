/*
 * Orders map entries by date key, earliest first, whatever their value type.
 */
package ir.brasalio.present

import java.time.LocalDate

class DateEntryOrder : Comparator<Map.Entry<LocalDate, *>> {
    override fun compare(
        a: Map.Entry<LocalDate, *>,
        b: Map.Entry<LocalDate, *>,
    ): Int = compareValues(a.key, b.key)
}
