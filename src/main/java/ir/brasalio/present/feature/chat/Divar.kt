/*
 * Recognises classified posts and loads them by the token in their URL; there is no search
 * fallback, so a product without such a URL gets no id. A URL ending in `/v/title/AbC123xy/?s=1`
 * loses its query and trailing slash, which leaves `AbC123xy`.
 */
package ir.brasalio.present.feature.chat

/** Reads Divar posts through the web posts API. */
internal object Divar : ShopReader {

    override fun owns(product: ChatProduct): Boolean =
        named(product, "divar.ir", "دیوار", "divar")

    /** Takes the post token from a `divar.ir/v/...` URL, or null when the URL
     * has no such token. */
    fun idIn(url: String?): String? =
        url?.takeIf { "divar.ir/v/" in it }
            ?.substringBefore('?')?.trimEnd('/')
            ?.substringAfterLast('/')
            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{6,16}")) }

    /**
     * The id comes only from the URL.
     */
    override suspend fun idOf(product: ChatProduct): String? = idIn(product.url)

    override suspend fun load(id: String, full: Boolean): ShopProductDetail? =
        ShopHttp.get("https://api.divar.ir/v8/posts-v2/web/$id")
            ?.let { parseDivar(id, it) }
}
