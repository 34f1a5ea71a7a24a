package ir.brasalio.present.feature.browser

/**
 * One live ride as it was last reported. [ended] tells whether the ride
 * is over, and [cancelledHere] whether it was cancelled from this side.
 */
internal data class LiveRide(
    val rideId: String,
    val state: Int,
    val name: String = "",
    val photo: String = "",
    val vehicle: String = "",
    val plateUrl: String = "",
    val plate: Plate = Plate("", "", "", ""),
    val phone: String = "",
    val finalPrice: Long? = null,
    val ended: Boolean = false,
    val cancelledHere: Boolean = false,
)
