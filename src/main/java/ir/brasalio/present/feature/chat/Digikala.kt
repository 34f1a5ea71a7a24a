/*
 * Maps a chat product to a store product id and fetches that product's detail over the store's
 * HTTP API. idOf first tries the id embedded in the product URL and falls back to a title search.
 * load then reads the product record and, only when the full detail is asked for, a first page of
 * reviews, and hands both to parseDetail.
 */
package ir.brasalio.present.feature.chat

/** Reads Digikala products through its public API. */
internal object Digikala : ShopReader {

    private const val API = "https://api.digikala.com"

    override fun owns(product: ChatProduct): Boolean =
        named(product, "digikala.com", "دیجی", "digikala")

    /** Product ids appear in the URL slug as `dkp-<id>`. */
    fun idIn(url: String?): Long? = url?.let {
        // At least three digits are required, so a URL ending in `dkp-1234567/` gives 1234567,
        // while `dkp-12` gives null.
        Regex("""dkp-(\d{3,12})""").find(it)?.groupValues?.get(1)?.toLongOrNull()
    }

    /** Uses the `dkp-<id>` in the product URL when present; otherwise takes
     * the first search hit for the title, or null when there is none. */
    override suspend fun idOf(product: ChatProduct): String? {
        idIn(product.url)?.let { return it.toString() }
        val result = ShopHttp.get(
            "$API/discovery/api/v2/search?page=1&q=${q(product.title)}"
        ) ?: return null
        // A zero or negative id counts as no hit, and so does a missing id, which optLong reads as
        // 0.
        return firstProduct(result)?.optLong("id")
            ?.takeIf { it > 0 }?.toString()
    }

    override suspend fun load(id: String, full: Boolean): ShopProductDetail? {
        val product = ShopHttp.get("$API/product/v1/products/$id/")
            ?.optJSONObject("data")?.optJSONObject("product") ?: return null
        if (!full) {
            // Without the full detail, no reviews are fetched.
            return parseDetail(id.toLong(), product, emptyList())
        }
        val reviews = ShopHttp.get("$API/v1/rate-review/products/$id/?page=1")
            ?.optJSONObject("data")?.optJSONArray("comments")?.let(::reviewsOf).orEmpty()
        return parseDetail(id.toLong(), product, reviews)
    }
}
