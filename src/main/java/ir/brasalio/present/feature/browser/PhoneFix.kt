/*
 * Holds one phone location fix, stamped on both the elapsed and the wall clocks.
 */
package ir.brasalio.present.feature.browser

import kotlin.ranges.coerceAtLeast

/** A timestamped phone GPS fix. */
data class PhoneFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val elapsedMs: Long,
    val timeMs: Long,
    val provider: String,
) {
    /**
     * A fix stamped after now gets age 0, never a negative age.
     */
    fun ageMs(nowElapsedMs: Long): Long = (nowElapsedMs - elapsedMs).coerceAtLeast(0)
}
