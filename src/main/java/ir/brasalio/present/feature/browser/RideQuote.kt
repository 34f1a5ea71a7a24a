/*
 * Holds a quote's options with its capture time, which defaults to now, its categories and its
 * site.
 */
package ir.brasalio.present.feature.browser

data class RideQuote(val options: List<RideOption>, val at: Long = System.currentTimeMillis(),
                     val categories: List<Pair<Int, String>> = emptyList(),
                     val site: String = "snapp")
