package ir.brasalio.present.feature.chat

/** A product shown in the chat. */
data class ChatProduct(
    val title: String,
    val price: String,
    val oldPrice: String = "",
    val discount: Int? = null,
    val imageUrl: String? = null,
    val rating: Double? = null,
    val ratingCount: Int? = null,
    val specs: List<String> = emptyList(),
    val store: String = "",
    val url: String? = null,
    val badge: String = "",
)
