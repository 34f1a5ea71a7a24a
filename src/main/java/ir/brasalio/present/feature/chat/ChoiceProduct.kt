package ir.brasalio.present.feature.chat

/** A product shown on a choice card: image, price and detail. */
data class ChoiceProduct(
    val imageUrl: String?,
    val price: String,
    val detail: String,
)
