/*
 * Describes one card a browser call waits on: its kind, page, snapshot, fields and the payment
 * facts it shows.
 */
package ir.brasalio.present.feature.browser

/**
 * Equality is by value, so the executor's still-shown check matches any equal copy.
 */
data class BrowserRequest(
    val kind: Kind,
    val host: String,
    val label: String = "",
    val summary: String = "",
    val runId: Long = 0,
    val seq: Int = 0,
    val ref: String = "",
    val fields: List<Pair<String, String>> = emptyList(),
    val amount: String = "",
    val unit: String = "",
    val merchant: String = "",
) {
    /**
     * COMMIT asks for approval; SIGNIN and PAY collect field values.
     */
    enum class Kind { COMMIT, SIGNIN, PAY }
}
