/*
 * Keeps one order's live trip-card state and maps its status and flags to a step: -1 for cancelled
 * or failed, otherwise 0 to 4.
 */
package ir.brasalio.present.feature.browser

/** Live order state for the trip card. */
data class BoxLive(
    val orderId: String,
    val status: String,
    val kind: String = "",
    val name: String = "",
    val photo: String = "",
    val plate: String = "",
    val vehicle: String = "",
    val phone: String = "",
    val etaMinutes: Int? = null,
    val fareRial: Long? = null,
    val atPickup: Boolean = false,
    val ended: Boolean = false,
    val cancelledHere: Boolean = false,
    val note: String = "",
) {
    val step: Int get() = when {
        // Checked first, so cancelledHere gives -1 even when status is "DELIVERED".
        status == "CANCELLED" || status == "FAILED" || cancelledHere -> -1
        status == "DELIVERED" || status == "COMPLETED" -> 4
        status == "PICKED_UP" -> 3
        // "ACCEPTED" with atPickup true gives 2, not 1.
        status == "ARRIVED_AT_PICKUP" || (status == "ACCEPTED" && atPickup) -> 2
        status == "ACCEPTED" -> 1
        else -> 0
    }
}
