package ir.brasalio.present.feature.browser

/**
 * A value that was heard, and the problem if there was one.
 */
internal data class Heard(val value: String, val problem: String? = null)
