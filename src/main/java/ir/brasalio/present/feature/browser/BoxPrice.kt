package ir.brasalio.present.feature.browser

/**
 * One delivery family's quote. [toman]/[beforeToman] are the fare in Toman.
 */
data class BoxPrice(
    val toman: Long,
    val beforeToman: Long?,
    val pricingId: String,
    val totalFare: Long,
    val etaMinutes: Int?,
    val distanceKm: Double?,
    val label: String,
)
