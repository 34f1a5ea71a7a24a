/*
 * Holds a plate's four text parts; completeness ignores iran, and yellow depends only on letter.
 */
package ir.brasalio.present.feature.browser

data class Plate(
    val left: String,
    val letter: String,
    val middle: String,
    val iran: String,
) {
    val complete: Boolean
        get() = left.isNotEmpty() && letter.isNotEmpty() && middle.isNotEmpty()

    val yellow: Boolean
        get() = letter == "ت" || letter == "ع"
}
