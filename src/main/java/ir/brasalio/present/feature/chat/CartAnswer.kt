package ir.brasalio.present.feature.chat

/**
 * The reply to a cart message.
 */
data class CartAnswer(
    val lines: Map<String, Int>,
    val replace: List<String>,
    val add: String,
)
