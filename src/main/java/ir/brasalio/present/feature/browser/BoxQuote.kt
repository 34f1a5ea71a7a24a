package ir.brasalio.present.feature.browser

/**
 * A quote to reload without a refetch. [family] / [site] default from the first price key
 * and "snappbox"; [fresh] tells a recent quote from a stale one.
 */
data class BoxQuote(
    val points: Pair<Pair<Double, Double>, Pair<Double, Double>>,
    val places: Pair<String, String>,
    val prices: Map<String, BoxPrice>,
    val at: Long = System.currentTimeMillis(),
    val family: List<String> = boxFamily(prices.keys.firstOrNull().orEmpty()),
    val site: String = "snappbox",
) {
    /** True while younger than ten minutes. */
    val fresh: Boolean get() = System.currentTimeMillis() - at < 600_000L
}
