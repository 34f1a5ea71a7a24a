package ir.brasalio.present.feature.chat

/**
 * A product page read from the shop itself: several photos, prices, the specs
 * table and a sample of reviews.
 */
data class ShopProductDetail(
    val id: String,
    val title: String,
    val url: String,
    val images: List<String>,
    val priceToman: Long?,
    val oldPriceToman: Long?,
    val discount: Int?,
    val rating: Double?,
    val ratingCount: Int?,
    val description: String,
    val specs: List<Pair<String, String>>,
    val reviews: List<ShopReview>,
    val store: String = "",
    val offers: List<ShopOffer> = emptyList(),
)
