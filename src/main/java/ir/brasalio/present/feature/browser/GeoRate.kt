/*
 * Counts asks in fixed one-second windows; a new window begins at the first ask arriving a second
 * or more after the current one started.
 */
package ir.brasalio.present.feature.browser

/**
 * Cap on how often one page may ask for location: at most [perSecond]
 * asks within each one-second window.
 */
class GeoRate(private val perSecond: Int = 5) {
    private var count = 0
    private var windowStart = Long.MIN_VALUE

    /** Whether another ask from this page is allowed at [nowMs]. */
    @Synchronized
    fun take(nowMs: Long): Boolean {
        if (windowStart == Long.MIN_VALUE || nowMs - windowStart >= 1000) {
            windowStart = nowMs
            count = 0
        }
        // Refused asks still raise the count, so with the default of five the sixth and later asks
        // in one window all get false.
        count++
        return count <= perSecond
    }
}
