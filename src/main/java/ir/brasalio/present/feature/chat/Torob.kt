/*
 * Resolves a product to a 36-character key, taken from its URL path or else from the first search
 * result, then loads details by that key.
 */
package ir.brasalio.present.feature.chat

object Torob : ShopReader {
    override fun owns(product: ChatProduct) = named(product, "torob.com", "ترب", "torob")

    /** prk (UUID) — in the product URL (torob.com/p/{prk}/…) or from a /search. */
    fun idIn(url: String?): String? =
        url?.let { Regex("/p/([0-9a-fA-F-]{36})").find(it)?.groupValues?.get(1) }

    override suspend fun idOf(product: ChatProduct): String? {
        idIn(product.url)?.let { return it }
        val res = ShopHttp.get("$API/search/?page=0&q=${q(product.title)}")
        // Only the first result counts, and its random_key is kept only if exactly 36 characters
        // long.
        return res?.optJSONArray("results")?.optJSONObject(0)
            ?.optString("random_key")?.takeIf { it.length == 36 }
    }

    override suspend fun load(id: String, full: Boolean): ShopProductDetail? =
        ShopHttp.get("$API/details-log-click/?prk=$id")?.let { parseTorob(id, it) }

    private const val API = "https://api.torob.com/v4/base-product"
}
