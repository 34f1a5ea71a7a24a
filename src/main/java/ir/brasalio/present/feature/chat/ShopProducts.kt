/*
 * Turns JSON product payloads from several shop and listing sources into ShopProductDetail values.
 * It also has helpers that match a ChatProduct to a source, URL-encode a query and read a bounded
 * response body. Each parse function returns null when the payload has no title. Otherwise it
 * clamps every field: at most 10 distinct images, at most 14 spec pairs, and names cut to 200
 * characters. Where a source reports prices at ten times the toman amount, the price is divided by
 * 10, and an original price is kept only when it exceeds the current one. firstProduct and
 * reviewsOf build the product object and review list that parseDetail takes.
 */
package ir.brasalio.present.feature.chat

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * A product matches when its url passes shopUrl and contains host; otherwise its store name must
 * contain one of names, ignoring case, so with no names only the url test can succeed.
 */
internal fun named(product: ChatProduct, host: String, vararg names: String): Boolean {
    val url = product.url
    if (url != null && shopUrl(url) != null && url.contains(host)) return true
    return names.any { product.store.contains(it, ignoreCase = true) }
}

/**
 * The text is cut to 80 characters before encoding, but the encoded form can be longer because
 * each non-ASCII character becomes several percent escapes.
 */
internal fun q(text: String): String =
    URLEncoder.encode(text.take(80), "UTF-8")

/** خواندنِ ورودی تا سقفِ [max] بایت. */
@Throws(IOException::class)
fun readCapped(input: InputStream, max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(16 * 1024)
    // Each read asks for no more than the remaining allowance, so the result never exceeds max.
    // For example, max 40,000 requests 16,384, then 16,384, then 7,232. A max of zero or less
    // returns an empty array, and the stream is not closed here.
    while (out.size() < max) {
        val n = input.read(buf, 0, minOf(buf.size, max - out.size()))
        if (n < 0) break
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}

/**
 * رقمِ دیجیتالی → عدد. نویسه‌های فارسی و عربی به لاتین برمی‌گردند؛ بقیهٔ نویسه‌ها
 * (جداکنندهٔ هزارگان، واحد، متن) دور ریخته می‌شوند. null اگر رقمی نمانَد یا بیش از ۱۵ رقم بمانَد.
 */
fun digitsOf(text: String): Long? {
    // Persian and Arabic-Indic digits are shifted onto ASCII by their offset from zero, and
    // everything else except digits is dropped, so "۱۲٬۵۰۰ تومان" gives 12500.
    val digits = text.map {
        when (it) {
            in '۰'..'۹' -> '0' + (it - '۰')
            in '٠'..'٩' -> '0' + (it - '٠')
            else -> it
        }
    }.filter { it.isDigit() }.joinToString("")
    // Fifteen digits always fit in a Long, so longer runs give null instead of overflowing.
    return digits.takeIf { it.isNotEmpty() && it.length <= 15 }?.toLongOrNull()
}

/**
 * اولین شیئی که «محصول» به نظر برسد (نام فارسی + گالری + شناسه)، با گشتنِ بازگشتیِ
 * همهٔ مقدارهای زیرِ data.
 */
fun firstProduct(json: JSONObject): JSONObject? {
    // Depth-first search: an object qualifies when it has title_fa, images and a positive id.
    // Otherwise its values are searched in key iteration order, and arrays in index order. The
    // first hit anywhere wins.
    fun walk(value: Any?): JSONObject? = when (value) {
        is JSONObject -> if (value.has("title_fa") && value.has("images") && value.optLong("id") > 0L) value
            else value.keys().asSequence().firstNotNullOfOrNull { walk(value.opt(it)) }
        is JSONArray -> (0 until value.length()).firstNotNullOfOrNull { walk(value.opt(it)) }
        else -> null
    }
    return walk(json.optJSONObject("data"))
}

fun parseDetail(id: Long, p: JSONObject, reviews: List<ShopReview>): ShopProductDetail? {
    // A missing or blank title_fa aborts the whole parse with null.
    val title = p.optString("title_fa").trim().ifEmpty { return null }

    // از هر عکس فقط نخستین نشانی برداشته می‌شود.
    val images = buildList {
        // The main image is added first, so it stays the lead image after distinct drops its
        // repeats from the list.
        p.optJSONObject("images")?.optJSONObject("main")?.optJSONArray("url")?.optString(0)?.let(::add)
        val list = p.optJSONObject("images")?.optJSONArray("list")
        for (i in 0 until (list?.length() ?: 0)) {
            list?.optJSONObject(i)?.optJSONArray("url")?.optString(0)?.let(::add)
        }
    }.mapNotNull { shopUrl(it) }.distinct().take(10)

    // دیجی‌کالا قیمت‌ها را به ده برابرِ تومان می‌دهد. RRP که از قیمت بیشتر نباشد = محصول تخفیف ندارد.
    val price = p.optJSONObject("default_variant")?.optJSONObject("price")
    // Integer division truncates, so 1,234,567 becomes 123,456; a zero or missing price becomes
    // null.
    val current = price?.optLong("selling_price")?.takeIf { it > 0 }?.let { it / 10 }
    // An rrp equal to or below the selling price is dropped, so rrp 5,000,000 with selling
    // 5,000,000 gives no original price. With no selling price, any positive rrp is kept.
    val original = price?.optLong("rrp_price")?.takeIf { it > 0 }?.let { it / 10 }
        ?.takeIf { current == null || it > current }

    val rating = p.optJSONObject("rating")

    // مشخصات فنی: گروه ها، هر گروه چند ویژگی با تیتر و مقدار.
    val specs = buildList {
        val groups = p.optJSONArray("specifications")
        for (g in 0 until (groups?.length() ?: 0)) {
            val attrs = groups?.optJSONObject(g)?.optJSONArray("attributes") ?: continue
            for (i in 0 until attrs.length()) {
                val attr = attrs.optJSONObject(i) ?: continue
                val values = attr.optJSONArray("values")
                // Multiple values of one attribute are joined with the Persian comma; the !! holds
                // because the range is empty when values is null.
                val value = (0 until (values?.length() ?: 0))
                    .joinToString("، ") { values!!.optString(it).trim() }
                // Attributes with a blank title or blank joined value are skipped, and only the
                // first 14 pairs survive.
                if (attr.optString("title").isNotBlank() && value.isNotBlank()) {
                    add(attr.optString("title").trim() to value)
                }
            }
        }
    }.take(14)

    val productPath = p.optJSONObject("url")?.optString("uri").orEmpty()
    // The rate is read on a 0 to 100 scale and divided by 20, so 90 becomes 4.5. A missing rate
    // defaults to NaN, which fails the range check and gives null, as do a discount outside 1 to
    // 99 and a negative count.
    return ShopProductDetail(
        id = id.toString(),
        title = title.take(200),
        url = if (productPath.startsWith("/")) "https://www.digikala.com$productPath"
        else "https://www.digikala.com/product/dkp-$id/",
        images = images,
        priceToman = current,
        oldPriceToman = original,
        discount = price?.optInt("discount_percent", 0)?.takeIf { it in 1..99 },
        rating = rating?.optDouble("rate", Double.NaN)?.takeIf { it in 0.0..100.0 }?.div(20),
        ratingCount = rating?.optInt("count", -1)?.takeIf { it >= 0 },
        description = p.optJSONObject("review")?.optString("description").orEmpty().trim().take(2_000),
        specs = specs,
        reviews = reviews,
        store = "دیجی‌کالا",
    )
}

/** حداکثر شش دیدگاه با متنِ دست‌کم سه نویسه. */
fun reviewsOf(comments: JSONArray): List<ShopReview> = (0 until comments.length()).mapNotNull { i ->
    val c = comments.optJSONObject(i) ?: return@mapNotNull null
    // Short bodies are skipped before the limit of six applies, so the result holds the first six
    // usable reviews. A buyer is flagged by either the user type or is_buyer.
    val body = c.optString("body").trim().takeIf { it.length >= 3 } ?: return@mapNotNull null
    ShopReview(
        body = body.take(400),
        rate = c.optInt("rate", 0).takeIf { it in 1..5 },
        buyer = c.optString("review_user_type") == "buyer" || c.optBoolean("is_buyer"),
    )
}.take(6)

fun parseTorob(id: String, p: JSONObject): ShopProductDetail? {
    val title = p.optString("name1").trim().ifEmpty { return null }

    // گالری: فقط رسانه‌های از نوعِ عکس، به‌اضافهٔ image_url.
    val images = buildList {
        val media = p.optJSONArray("media_urls")
        for (i in 0 until (media?.length() ?: 0)) {
            val item = media?.optJSONObject(i) ?: continue
            // A media item with no type counts as an image; items of any other type are left out.
            if (item.optString("type", "image") == "image") {
                item.optString("url")?.let(::add)
            }
        }
        p.optString("image_url").takeIf { it.isNotBlank() }?.let(::add)
    }.mapNotNull { shopUrl(it) }.distinct().take(10)

    // جفت‌هایی که مقدارشان خالی است کنار گذاشته می‌شوند.
    val specs = buildList {
        val headers = p.optJSONObject("structural_specs")?.optJSONArray("headers")
        for (h in 0 until (headers?.length() ?: 0)) {
            val group = headers?.optJSONObject(h)?.optJSONObject("specs") ?: continue
            // Keys follow the JSON object's iteration order, and blank values are dropped.
            for (key in group.keys()) {
                group.optString(key).trim().takeIf { it.isNotBlank() }?.let { add(key.trim() to it) }
            }
        }
    }.take(14)

    // فروشنده‌ها: حداکثر هشت پیشنهاد.
    val offers = p.optJSONObject("products_info")?.optJSONArray("result")?.let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Offers without a shop name are dropped before the limit of eight, so up to eight
            // named offers are kept; a non-positive price becomes null.
            val shop = o.optString("shop_name").trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            ShopOffer(
                shop = shop.take(40),
                priceToman = o.optLong("price").takeIf { it > 0 },
                url = shopUrl(o.optString("page_url")),
            )
        }
    }.orEmpty().take(8)

    // This path is used only when it starts with a slash; otherwise the url is built from id.
    val productPath = p.optString("web_client_absolute_url")
    // Rating, discount, description and reviews are not read for this source, so price and the
    // offers list are its only pricing data.
    return ShopProductDetail(
        id = id,
        title = title.take(200),
        url = if (productPath.startsWith("/")) "https://torob.com$productPath" else "https://torob.com/p/$id/",
        images = images,
        priceToman = p.optLong("price").takeIf { it > 0 },
        oldPriceToman = null,
        discount = null,
        rating = null,
        ratingCount = null,
        description = "",
        specs = specs,
        reviews = emptyList(),
        store = "ترب",
        offers = offers,
    )
}

/**
 * باسلام قیمت را به ریال می‌دهد و یک دهم را تومان می‌کند.
 */
fun parseBasalam(id: String, p: JSONObject): ShopProductDetail? {
    val title = p.optString("title").trim().ifEmpty { return null }
    val images = buildList {
        p.optJSONObject("photo")?.optString("original")?.let(::add)
        val photos = p.optJSONArray("photos")
        for (i in 0 until (photos?.length() ?: 0)) {
            photos?.optJSONObject(i)?.optString("original")?.let(::add)
        }
    }.mapNotNull { shopUrl(it) }.distinct().take(10)

    // Both prices are divided by 10 with truncation, and primary_price is kept only when it is
    // above price.
    val price = p.optLong("price").takeIf { it > 0 }?.let { it / 10 }
    val original = p.optLong("primary_price").takeIf { it > 0 }?.let { it / 10 }
        ?.takeIf { price == null || it > price }
    // A blank vendor identifier switches the url to the shorter form built from id alone.
    val vendorIdent = p.optJSONObject("vendor")?.optString("identifier").orEmpty()
    // The discount comes from the two prices: price 90,000 and original 120,000 give 30,000 × 100
    // / 120,000 = 25. A result outside 1 to 99 becomes null.
    return ShopProductDetail(
        id = id,
        title = title.take(200),
        url = if (vendorIdent.isNotBlank()) "https://basalam.com/$vendorIdent/product/$id" else "https://basalam.com/p/$id",
        images = images,
        priceToman = price,
        oldPriceToman = original,
        discount = if (price != null && original != null) ((original - price) * 100 / original).toInt().takeIf { it in 1..99 } else null,
        rating = p.optString("rating").toDoubleOrNull()?.takeIf { it in 0.0..5.0 },
        ratingCount = p.optInt("review_count", -1).takeIf { it >= 0 },
        description = p.optString("description").trim().take(2_000),
        specs = emptyList(),
        reviews = emptyList(),
        store = p.optJSONObject("vendor")?.optString("title")?.takeIf { it.isNotBlank() }?.let { "باسلام · $it" } ?: "باسلام",
    )
}

/** آگهیِ دیوار: ویجت‌های همهٔ بخش‌ها خوانده می‌شوند؛ سطرِ «قیمت» به‌جای مشخصات، قیمت می‌شود. */
fun parseDivar(id: String, p: JSONObject): ShopProductDetail? {
    var title = ""
    var description = ""
    val images = mutableListOf<String>()
    val specs = mutableListOf<Pair<String, String>>()

    val sections = p.optJSONArray("sections")
    for (s in 0 until (sections?.length() ?: 0)) {
        val widgets = sections?.optJSONObject(s)?.optJSONArray("widgets") ?: continue
        for (w in 0 until widgets.length()) {
            val widget = widgets.optJSONObject(w) ?: continue
            val data = widget.optJSONObject("data") ?: continue
            // Only the first title row and first description row are used. Images from every
            // carousel and every unexpandable row accumulate across all sections, and unknown
            // widget types are ignored.
            when (widget.optString("widget_type")) {
                "LEGEND_TITLE_ROW" -> if (title.isEmpty()) title = data.optString("title").trim()
                "DESCRIPTION_ROW" -> if (description.isEmpty()) description = data.optString("text").trim()
                "IMAGE_CAROUSEL" -> {
                    val items = data.optJSONArray("items")
                    for (i in 0 until (items?.length() ?: 0)) {
                        items?.optJSONObject(i)?.optJSONObject("image")
                            ?.optString("url")?.let(images::add)
                    }
                }
                "UNEXPANDABLE_ROW" -> {
                    val key = data.optString("title").trim()
                    val value = data.optString("value").trim()
                    if (key.isNotBlank() && value.isNotBlank()) {
                        // The U+200F right-to-left mark is stripped so values carry no invisible
                        // characters, including the price row that digitsOf reads later.
                        specs += key to value.replace("\u200F", "")
                    }
                }
            }
        }
    }
    // A listing without a title row is rejected only after all sections have been scanned.
    if (title.isEmpty()) return null
    // The first price row is reduced to its digits; a row with no digits gives a null price.
    val price = specs.firstOrNull { it.first == "قیمت" }?.second?.let { digitsOf(it) }
    // The price row is removed from specs before the 14-pair limit, so it never takes a spec slot.
    return ShopProductDetail(
        id = id,
        title = title.take(200),
        url = "https://divar.ir/v/$id",
        images = images.mapNotNull { shopUrl(it) }.distinct().take(10),
        priceToman = price,
        oldPriceToman = null,
        discount = null,
        rating = null,
        ratingCount = null,
        description = description.take(2_000),
        specs = specs.filter { it.first != "قیمت" }.take(14),
        reviews = emptyList(),
        store = "دیوار",
    )
}
