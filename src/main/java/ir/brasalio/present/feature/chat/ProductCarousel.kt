/*
 * Shows shopping results in a chat as a horizontal carousel of product cards. parseProduct turns
 * one JSON object into a ChatProduct, trimming and range-checking each field. It sends both links
 * through shopUrl, so only https addresses on the listed shop domains are kept. ProductCarousel
 * renders a ChatEvent.Products with a header, an optional PriceCompare block, snapping
 * ProductCards and position dots. Tapping a card or a PriceCompare entry stores that product in
 * the shared `open` state, which shows a ProductSheet until it is dismissed.
 */
package ir.brasalio.present.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.mutableStateOf

import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.persianDigits

import org.json.JSONObject

import java.net.URI

/**
 * Allow-list of registrable domains that shopUrl matches, either exactly or as a parent of a
 * subdomain.
 */
private val shopHosts = listOf(
    "digikala.com", "dkstatics.com",
    "snappfood.ir", "snapp.ir", "torob.com", "technolife.com", "basalam.com", "emalls.ir",
    "digistyle.com", "okala.com", "mobile140.com", "banimode.com", "divar.ir", "divarcdn.com",
    "snapp.express", "snapp.market",
)

/**
 * Returns the input string unchanged when it passes every check, otherwise null. A string that URI
 * cannot parse gives null, and so does a relative reference with no host. Matching on ".$it" means
 * host "a.b.com" passes for entry "b.com", but "xb.com" does not.
 */
fun shopUrl(value: String?): String? {
    val uri = value?.let { runCatching { URI(it) }.getOrNull() } ?: return null
    val host = uri.host?.lowercase() ?: return null
    // The scheme must be exactly lowercase https, and any user-info part rejects the URL even when
    // the host matches.
    val ok = uri.scheme == "https" && uri.userInfo == null &&
        shopHosts.any { host == it || host.endsWith(".$it") }
    return value.takeIf { ok }
}

/**
 * Returns null for a null object or a blank title, so callers can drop such entries. Missing
 * string fields come back from optString as "" and are cut to fixed lengths rather than rejected.
 */
fun parseProduct(json: JSONObject?): ChatProduct? {
    if (json == null) return null
    val title = json.optString("title").trim().take(120)
    // The title is trimmed before this check, so a title made only of whitespace also rejects the
    // product.
    if (title.isEmpty()) return null
    val specs = json.optJSONArray("specs")
    // The optional numbers fall back to out-of-range defaults that takeIf then turns into null. A
    // missing discount is 0, outside 1..99. A missing rating is NaN, which no range contains. A
    // missing count is -1, while a count of 0 is kept. Specs keeps at most the first three
    // entries, with blanks removed. The !! is never reached when specs is null, because the range
    // is then 0 until 0.
    return ChatProduct(
        title = title,
        price = json.optString("price").take(40),
        oldPrice = json.optString("old_price").take(40),
        discount = json.optInt("discount_percent", 0).takeIf { it in 1..99 },
        imageUrl = shopUrl(json.optString("image_url").ifEmpty { null }),
        rating = json.optDouble("rating", Double.NaN).takeIf { it in 0.0..5.0 },
        ratingCount = json.optInt("rating_count", -1).takeIf { it >= 0 },
        specs = (0 until minOf(specs?.length() ?: 0, 3))
            .map { specs!!.optString(it).take(40) }
            .filter { it.isNotBlank() },
        store = json.optString("store").take(40),
        url = shopUrl(json.optString("url").ifEmpty { null }),
        badge = json.optString("badge").take(20),
    )
}

@Composable
fun ProductCarousel(shown: ChatEvent.Products, onClose: () -> Unit = {}, onPick: ((String) -> Unit)? = null) {
    // Product whose detail sheet is open; null means no sheet is shown. Cards and PriceCompare set
    // it, and dismissing the sheet clears it.
    var open by remember { mutableStateOf<ChatProduct?>(null) }
    val c = MaterialTheme.colorScheme
    open?.let { p -> ProductSheet(p, onClose = { open = null }, onPick = onPick) }
    val listState = rememberLazyListState()
    // Distinct non-blank store names decide the header label. Two or more give the fixed
    // multi-store label, one gives that store's name, and none gives an empty label.
    val shops = shown.products.map { it.store }.filter { it.isNotBlank() }.distinct()
    val shop = when {
        // Compare mode takes priority over the store count.
        shown.compare -> "مقایسهٔ قیمت"
        shops.size > 1 -> "چند فروشگاه"
        else -> shops.firstOrNull().orEmpty()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.surface)
            .border(0.8.dp, c.outlineVariant,
                RoundedCornerShape(20.dp))
            .padding(top = 12.dp, bottom = 10.dp)
            .testTag("chat-products"),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (shop.isNotBlank()) Text(shop, style = MaterialTheme.typography.titleSmall)
            // The heading is skipped when it repeats the label. It gets a leading dot separator
            // only when a label is shown before it.
            if (shown.heading.isNotBlank() && shown.heading != shop) {
                Text(
                    if (shop.isNotBlank()) "· ${shown.heading}" else shown.heading,
                    Modifier.weight(1f, fill = false),
                    color = c.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The weighted spacer pushes the close button to the row's end. The heading's weight
            // uses fill = false, so it only shrinks when space runs out.
            Spacer(Modifier.weight(1f))
            Text(
                "×",
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onClose)
                    .padding(horizontal = 8.dp)
                    .semantics { contentDescription = "بستن کارت‌ها" }
                    .testTag("chat-products-close"),
                color = c.onSurfaceVariant,
                fontSize = 20.sp,
            )
        }
        // PriceCompare shares the same `open` state, so picking a product there opens the same
        // sheet as tapping a card.
        if (shown.compare) PriceCompare(shown.products, onOpen = { open = it })
        // The snap fling behavior uses the same listState that the dots read, so after a fling the
        // first visible card lines up with the highlighted dot.
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            flingBehavior = rememberSnapFlingBehavior(listState),
        ) {
            itemsIndexed(shown.products) { _, product ->
                ProductCard(product, onOpen = { open = product }, modifier = Modifier)
            }
        }
        // نقطه‌ها جای نخستین کارتِ دیده‌شده را نشان می‌دهند.
        if (shown.products.size > 2) {
            // Read from listState on each recomposition, so the highlighted dot follows scrolling.
            val at = listState.firstVisibleItemIndex
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                // At most eight dots are drawn. When the first visible index is 8 or more, none is
                // highlighted. For example, with 12 products and index 9, every dot stays in the
                // outline colour.
                repeat(shown.products.size.coerceAtMost(8)) { i ->
                    Box(
                        Modifier
                            .padding(horizontal = 2.5.dp)
                            .size(width = if (i == at) 14.dp else 5.dp, height = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(if (i == at) c.primary else c.outlineVariant),
                    )
                }
            }
        }
    }
}

/**
 * Fixed-width card of 138 dp: an image area on top, with badge and discount chips, and text lines
 * below. The whole card calls onOpen when clicked.
 */
@Composable
private fun ProductCard(product: ChatProduct, onOpen: () -> Unit, modifier: Modifier) {
    val c = MaterialTheme.colorScheme
    Column(
        modifier = modifier
            .width(138.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(c.surface)
            .border(0.8.dp, c.outlineVariant,
                RoundedCornerShape(16.dp))
            .clickable(onClick = onOpen)
            .testTag("chat-product"),
    ) {
        // The image box keeps a fixed 104 dp height even with no picture, so cards in the row stay
        // aligned.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(104.dp)
                .background(c.surfaceContainerHigh.copy(alpha = 0.4f)),
        ) {
            // produceState restarts the loading when imageUrl or title changes and starts from
            // null, so no image is drawn until a bitmap arrives.
            val picture by produceState<ImageBitmap?>(
                null, product.imageUrl, product.title,
            ) {
                // اول تصویرِ خودِ محصول؛ اگر نشد، تصویری که Shops پیدا کند.
                val direct = product.imageUrl?.let { ProductImages.load(it) }
                // Shops.picture is asked only when the direct load yields null or the product has
                // no imageUrl.
                value = direct ?: Shops.picture(product)?.let { ProductImages.load(it) }
            }
            picture?.let { bmp ->
                Image(
                    bitmap = bmp,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            product.badge.takeIf { it.isNotBlank() }?.let { badge ->
                Text(
                    badge,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(PresentTokens.ok.copy(alpha = 0.14f))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    color = PresentTokens.ok,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                )
            }
            // Discount is non-null only for 1..99 as set by parseProduct. For example, 15 becomes
            // its persianDigits form followed by the percent sign.
            product.discount?.let { d ->
                Text(
                    "${d.toString().persianDigits()}٪",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.error.copy(alpha = 0.14f))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    color = c.error,
                    fontSize = 10.5.sp,
                )
            }
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The fixed 36 dp height matches two 18 sp lines at default font scale, so titles of
            // one or two lines take the same space.
            Text(
                product.title,
                modifier = Modifier
                    .height(36.dp)
                    .semantics { contentDescription = product.title },
                fontSize = 12.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Shows at most two of the up to three parsed specs. The line is omitted when no specs
            // remain.
            product.specs.take(2).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = c.onSurfaceVariant,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                product.price.persianDigits(),
                modifier = Modifier.padding(top = 4.dp),
                color = c.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Collects the optional bottom line from the old price and the rating. Rating 4.0 with
            // count 12 gives "★ 4.0 (12)" after persianDigits, and the count part is dropped when
            // it is null.
            val lowline = listOfNotNull(
                product.oldPrice.takeIf { it.isNotBlank() }?.persianDigits(),
                product.rating?.let {
                    "★ ${"%.1f".format(it).persianDigits()}" +
                        (product.ratingCount?.let { n -> " (${n.toString().persianDigits()})" }.orEmpty())
                },
            )
            if (product.store.isNotBlank()) {
                // The store name gets a fixed Persian prefix and stays on one ellipsized line.
                Text("در ${product.store}", color = c.onSurfaceVariant, fontSize = 10.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (lowline.isNotEmpty()) {
                Text(
                    lowline.joinToString(" · "),
                    color = c.onSurfaceVariant,
                    fontSize = 10.5.sp,
                    textDecoration = if (product.rating == null) {
                        TextDecoration.LineThrough
                    } else null,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
