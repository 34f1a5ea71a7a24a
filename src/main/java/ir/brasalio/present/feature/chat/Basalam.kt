/*
 * Reads basalam.com products for chat: claims matching products, gets an id from the URL or a
 * one-hit title search, and loads details from the products endpoint.
 */
package ir.brasalio.present.feature.chat

object Basalam : ShopReader {

    override fun owns(product: ChatProduct): Boolean =
        named(product, "basalam.com", "باسلام", "basalam")

    /** The id hiding inside a basalam.com/product/{id} URL. */
    fun idIn(url: String?): String? =
        url?.let { Regex("/product/(\\d{3,12})").find(it)?.groupValues?.get(1) }

    /**
     * Takes the id from the product's URL, or else searches by title and takes the first hit.
     */
    override suspend fun idOf(product: ChatProduct): String? {
        // A URL like .../product/12345 returns 12345 here, with no network call.
        idIn(product.url)?.let { return it }
        val found = ShopHttp.get(
            "https://search.basalam.com/ai-engine/api/v2.0/product/search?size=1&" +
                "q=${q(product.title)}",
        ) ?: return null
        // A missing, zero or negative id gives null.
        return found.optJSONArray("products")?.optJSONObject(0)?.optLong("id")
            ?.takeIf { it > 0 }?.toString()
    }

    override suspend fun load(id: String, full: Boolean): ShopProductDetail? =
        ShopHttp.get("https://core.basalam.com/v3/products/$id")?.let { parseBasalam(id, it) }
}
