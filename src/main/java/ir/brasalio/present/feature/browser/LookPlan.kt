package ir.brasalio.present.feature.browser

/**
 * A page's layout as captured: its size, its words with where they stand,
 * the areas to black out, and the texts of fields with where they stand.
 */
internal data class LookPlan(
    val width: Int,
    val height: Int,
    /** the words of the page and where they stand */
    val labels: List<Pair<String, IntArray>>,
    /** the areas to black out */
    val black: List<IntArray>,
    /** what is written in fields, with where the field stands */
    val texts: List<Pair<IntArray, String>>,
)
