/*
 * Finds the first reader that owns a product, turns the product into that shop's id, then loads
 * the page. Both steps are cached in concurrent maps whose keys start with the reader's class
 * name.
 */
package ir.brasalio.present.feature.chat

import java.util.concurrent.ConcurrentHashMap

/** Registry: picks the right shop reader for a product and caches its ids and pages. */
object Shops {
    private val readers = listOf(Digikala, Torob, Basalam, Divar)

    /**
     * Keys are the reader name plus the product url, or the title when url is null; when idOf
     * returns null nothing is stored, so the lookup is tried again on the next call.
     */
    private val ids = ConcurrentHashMap<String, String>()
    private val details = ConcurrentHashMap<String, ShopProductDetail>()

    fun readerOf(product: ChatProduct): ShopReader? =
        readers.firstOrNull { it.owns(product) }

    /** The shop's own photo for a product, when one of the readers knows this host. */
    suspend fun picture(product: ChatProduct): String? = detail(product, full = false)?.images?.firstOrNull()

    /** The shop's own page for a product — null when no reader owns it.
     *  full = also fetch reviews and offers. */
    suspend fun detail(product: ChatProduct, full: Boolean = true): ShopProductDetail? {
        val reader = readerOf(product) ?: return null
        val idKey = reader::class.simpleName + "|" + (product.url ?: product.title)
        val id = ids[idKey] ?: reader.idOf(product)?.also { ids[idKey] = it } ?: return null
        val key = reader::class.simpleName + "|" + id
        // A cheap-fetch cache entry must not satisfy a full-fetch request.
        details[key]?.takeIf { !full || it.reviews.isNotEmpty() || it.offers.isNotEmpty() }?.let { return it }
        // When load returns null nothing is stored and null is returned, even if an earlier cheap
        // entry was skipped above.
        return reader.load(id, full)?.also { details[key] = it }
    }
}
