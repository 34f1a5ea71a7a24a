package ir.brasalio.present.feature.browser

/** A SnappBox order: its category, the two place names and the fare. */
data class BoxOrder(
    val category: String,
    val places: Pair<String, String>,
    val fareRial: Long?,
)
