/*
 * A start is approved only if no end happened since its ticket, and open records whether an
 * approved run is in progress.
 */
package ir.brasalio.present.feature.browser

/**
 * Guards a location run against an out-of-order start: a start takes a
 * ticket first, and any end that runs before the start proceeds moves the
 * ticket on, so the stale start is refused.
 */
internal class LocationRunGate {
    private var ends = 0

    /**
     * Volatile lets open be read without taking the lock.
     */
    @Volatile
    var open: Boolean = false
        private set

    /** The number a start takes before it proceeds. */
    @Synchronized
    fun ticket(): Int = ends

    /** Whether a start may begin: only if no end has run since its ticket was taken. */
    @Synchronized
    fun start(ticket: Int): Boolean {
        // For example, a start takes ticket 3, then end() raises ends to 4, so start(3) returns
        // false and open stays false.
        val approved = ticket == ends
        if (approved) open = true
        return approved
    }

    /** Ends the run, and strikes any start that is still waiting behind it. */
    @Synchronized
    fun end() {
        ends++
        open = false
    }
}
