/*
 * Each site's reader claims products through owns, turns a product into a shop id with idOf, then
 * loads that id's page.
 */
package ir.brasalio.present.feature.chat

/**
 * Pulls product pages out of an online shop. Implemented per site; the
 * first reader that owns a product is the one used.
 */
interface ShopReader {
    fun owns(product: ChatProduct): Boolean
    suspend fun idOf(product: ChatProduct): String?
    suspend fun load(id: String, full: Boolean): ShopProductDetail?
}
