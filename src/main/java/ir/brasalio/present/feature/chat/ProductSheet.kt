/*
 * Shows one product as an animated bottom sheet inside MotionDialog. The sheet draws at once from
 * the ChatProduct and then fills in from the ShopProductDetail that Shops.detail returns. Wherever
 * both sources hold a field, the detail value is preferred, except for the store name.
 * ProductSheet lays out the gallery, the header, optional sections and a pinned button bar, using
 * Gallery, Head and Section. pickMessage turns the same product and detail pair into the text
 * passed to onPick. Every close goes through the requestClose that MotionDialog supplies, so the
 * sheet always closes with its animation.
 */
package ir.brasalio.present.feature.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.brasalio.present.core.designsystem.LocalOpenPage
import ir.brasalio.present.core.designsystem.MotionDialog
import ir.brasalio.present.core.designsystem.persianDigits

/** `12500000` → "۱۲٬۵۰۰٬۰۰۰ تومان". */
fun toman(value: Long): String =
    String.format("%,d", value).replace(',', '٬').persianDigits() + " تومان"

/**
 * جزئیات کامل یک محصول به‌صورت پنل پایینی: گالری عکس، قیمت و تگ تخفیف، مشخصات،
 * قیمت در فروشگاه‌ها (در صورت دریافت)، معرفی و نظر خریداران.
 * [onPick] پیام «انتخاب» را می‌فرستد و پنل را می‌بندد.
 */
@Composable
fun ProductSheet(
    product: ChatProduct,
    onClose: () -> Unit,
    onPick: ((String) -> Unit)? = null,
) {
    val c = MaterialTheme.colorScheme
    // openPage may be null. Both URL handlers below call it first and fall back to
    // uriHandler.openUri whenever it is null or returns anything but true.
    val openPage = LocalOpenPage.current
    val uriHandler = LocalUriHandler.current
    // جزئیات کامل هم‌زمان با نمایش پنل خوانده می‌شود.
    val state by produceState<Pair<Boolean, ShopProductDetail?>>(
        false to null,
        key1 = product,
    ) { value = true to Shops.detail(product) }
    // detailLoaded turns true as soon as Shops.detail returns, even when it returns null. The
    // loading line then disappears, and every section falls back to the product's own fields.
    // Because produceState is keyed on product, a new product starts again from (false, null).
    val (detailLoaded, detail) = state
    // Prefers the fetched URL over the chat product's URL. When both are null, the "open in store"
    // button below is disabled.
    val openUrl = detail?.url ?: product.url

    // anim() is read only inside graphicsLayer blocks, so the fade and the slide are applied to
    // the drawn layer. requestClose is used by the backdrop and all three buttons instead of
    // calling onClose directly.
    MotionDialog(onClose, 320) { anim, requestClose ->
        val bottom = WindowInsets.safeDrawing.asPaddingValues()
        Box(Modifier.fillMaxSize()) {
            // پس‌زمینهٔ نیمه‌شفاف؛ لمس بیرون پنل آن را می‌بندد.
            val backdropInteraction = remember { MutableInteractionSource() }
            // The alpha is capped at 1 in case anim() goes above 1. The sheet's translation below
            // uses the uncapped value.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = anim().coerceAtMost(1f) }
                    .background(Color(0x660B0A20))
                    .clickable(
                        interactionSource = backdropInteraction,
                        indication = null,
                        onClick = requestClose,
                    ),
            )
            // translationY is (1 - anim()) times the sheet's own height. At anim 0 the sheet sits
            // fully below its place, and at 1 it rests in place. For example, a 1000px sheet at
            // anim 0.25 is drawn 750px lower. The sheet fills 90% of the screen height.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .fillMaxHeight(0.90f)
                    .graphicsLayer { translationY = (1f - anim()) * size.height }
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .background(c.surface)
                    .border(0.8.dp, c.outlineVariant, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .clickable(enabled = false) {}
                    .testTag("product-sheet"),
            ) {
                // دستهٔ بالای پنل
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 8.dp)
                        .size(36.dp, 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(c.outlineVariant),
                )
                // weight(1f) gives the list only the space left between the drag handle and the
                // button column. The buttons therefore stay visible however long the content
                // grows.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Once detail exists, its image list is used even if empty, and Gallery then
                    // shows a placeholder. Before that, the product's single image is shown if
                    // present.
                    item(key = "pictures") {
                        Gallery(detail?.images ?: listOfNotNull(product.imageUrl), product)
                    }
                    item(key = "head") { Head(product, detail) }

                    // Emitted only while Shops.detail has not yet returned.
                    if (!detailLoaded) {
                        item(key = "loading") {
                            Text(
                                "در حال خواندن جزئیات از فروشگاه…",
                                color = c.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }

                    // ifEmpty { null } turns an empty detail spec list into null so the elvis
                    // falls through. Product specs are then shown as bullets instead. Only one of
                    // the two "specs" items is ever emitted, so the key never repeats. The final
                    // else null exists because the if is used as an expression on the right of the
                    // elvis.
                    detail?.specs?.ifEmpty { null }?.let { specs ->
                        item(key = "specs") {
                            Section("مشخصات") {
                                // Each detail spec is a key/value pair. It is split 42/58 across
                                // the row, and only the value has its digits converted.
                                specs.forEach { (k, v) ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                                        Text(
                                            k,
                                            modifier = Modifier.weight(0.42f),
                                            color = c.onSurfaceVariant,
                                            fontSize = 12.sp,
                                        )
                                        Text(
                                            v.persianDigits(),
                                            modifier = Modifier.weight(0.58f),
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                        }
                    } ?: if (product.specs.isNotEmpty()) {
                        item(key = "specs") {
                            Section("مشخصات") {
                                product.specs.forEach {
                                    Text("• $it", fontSize = 12.sp)
                                }
                            }
                        }
                    } else {
                        null
                    }

                    // Shop offers come only from the fetched detail. The section is omitted when
                    // detail is null or lists no offers.
                    detail?.offers?.ifEmpty { null }?.let { offers ->
                        item(key = "offers") {
                            Section("قیمت در فروشگاه\u200cها") {
                                offers.forEach { offer ->
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 3.dp)
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(c.surfaceContainerHigh.copy(alpha = 0.45f))
                                            .clickable(enabled = offer.url != null) {
                                                // Rows without a URL are already disabled, so this
                                                // return is only a guard for the smart cast.
                                                val url = offer.url ?: return@clickable
                                                // پنل باز می‌ماند.
                                                if (openPage?.invoke(url) != true) uriHandler.openUri(url)
                                            }
                                            .padding(horizontal = 12.dp, vertical = 9.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            offer.shop,
                                            modifier = Modifier.weight(1f),
                                            fontSize = 12.5.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1,
                                        )
                                        // An offer without a price shows a dash instead of a
                                        // formatted amount.
                                        Text(
                                            offer.priceToman?.let { toman(it) } ?: "—",
                                            color = c.primary,
                                            fontSize = 12.5.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Blank descriptions are skipped, so the "معرفی" section appears only when
                    // there is real text.
                    detail?.description?.takeIf { it.isNotBlank() }?.let { text ->
                        item(key = "about") {
                            // The expanded flag lives inside the item. Once set, the five-line
                            // limit is lifted and the link is hidden.
                            var more by remember { mutableStateOf(false) }
                            Section("معرفی") {
                                Text(
                                    text,
                                    fontSize = 12.5.sp,
                                    lineHeight = 20.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = if (more) Int.MAX_VALUE else 5,
                                )
                                // The link depends on character count, not on whether the text was
                                // actually cut. A 200-character text never gets the link, even if
                                // it wraps past five lines.
                                if (!more && text.length > 240) {
                                    Text(
                                        "بیشتر",
                                        modifier = Modifier.padding(top = 4.dp).clickable { more = true },
                                        color = c.primary,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }

                    detail?.reviews?.ifEmpty { null }?.let { reviews ->
                        item(key = "reviews") {
                            Section(
                                buildString {
                                    append("نظر خریداران")
                                    // Here detail is known to be non-null, because reviews came
                                    // from it. The rating count, if present, is appended in
                                    // parentheses.
                                    detail.ratingCount?.let { append(" (" + it.toString().persianDigits() + ")") }
                                },
                            ) {
                                reviews.forEach { r ->
                                    Column(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 4.dp)
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(c.surfaceContainerHigh.copy(alpha = 0.45f))
                                            .padding(10.dp),
                                    ) {
                                        // A rate of 4 gives "★★★★". A buyer review adds "خریدار"
                                        // after two spaces. When both are missing, the line is an
                                        // empty string.
                                        val stars = r.rate?.let { "★".repeat(it) }
                                        val tag = if (r.buyer) "خریدار" else null
                                        Text(
                                            listOfNotNull(stars, tag).joinToString("  "),
                                            color = c.primary,
                                            fontSize = 11.sp,
                                        )
                                        Text(
                                            r.body,
                                            fontSize = 12.sp,
                                            lineHeight = 19.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 6,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The bottom padding adds the safe-drawing bottom inset to 12dp, so the buttons
                // clear the system bars and cutouts.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottom.calculateBottomPadding() + 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // جزئیات دریافت‌شده (در صورت وجود) در پیام گنجانده می‌شود.
                    onPick?.let { pick ->
                        Button(
                            modifier = Modifier.fillMaxWidth().testTag("product-pick"),
                            onClick = {
                                pick(pickMessage(product, detail))
                                requestClose()
                            },
                        ) { Text("انتخاب این محصول") }
                    }
                    // The open button takes weight 1 and the close button 0.6, so they split the
                    // row about 62/38.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Unlike the offer rows, this button closes the sheet after handing off
                        // the URL. It is enabled only when openUrl is non-null.
                        OutlinedButton(
                            onClick = {
                                val url = openUrl ?: return@OutlinedButton
                                if (openPage?.invoke(url) != true) uriHandler.openUri(url)
                                requestClose()
                            },
                            modifier = Modifier.weight(1f).testTag("product-open-browser"),
                            enabled = openUrl != null,
                        ) { Text("باز کردن در فروشگاه") }
                        // Closing here also runs through requestClose, so it plays the same exit
                        // animation as tapping the backdrop.
                        OutlinedButton(
                            onClick = requestClose,
                            modifier = Modifier.weight(0.6f),
                        ) { Text("بستن", fontSize = 13.sp) }
                    }
                }
            }
        }
    }
}

/**
 * With no URLs, Gallery draws a 220dp tinted placeholder and returns early. Otherwise it shows a
 * horizontally snapping row of 260×220dp image cards that share the product title as their content
 * description.
 */
@Composable
private fun Gallery(images: List<String>, product: ChatProduct) {
    val c = MaterialTheme.colorScheme
    val state = rememberLazyListState()
    if (images.isEmpty()) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(c.surfaceContainerHigh.copy(alpha = 0.4f)),
        )
        return
    }
    // هر پرتاب روی یک عکس می‌نشیند.
    val fling = rememberSnapFlingBehavior(lazyListState = state)
    LazyRow(
        state = state,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        flingBehavior = fling,
    ) {
        // Items carry no key, so they are tracked by position. Each card loads its own bitmap
        // through rememberImageBitmap.
        items(images) { url ->
            val picture by rememberImageBitmap(url)
            Box(
                Modifier
                    .size(260.dp, 220.dp)
                    .clip(RoundedCornerShape(18.dp)),
            ) {
                // Until the bitmap arrives (or if it never does), the card stays an empty clipped
                // box of the same size, so the row does not shift.
                picture?.let {
                    Image(
                        it,
                        contentDescription = product.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}

/**
 * Head shows the title, rating line, price with discount badge, struck-through old price and
 * store. For every field except the store, the fetched detail wins over the chat product.
 */
@Composable
private fun Head(product: ChatProduct, detail: ShopProductDetail?) {
    val c = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            detail?.title ?: product.title,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 23.sp,
        )
        val rating = detail?.rating ?: product.rating
        val ratingCount = detail?.ratingCount ?: product.ratingCount
        if (rating != null) {
            // A rating of 4.4 with 120 ratings becomes "★ 4.4 از 120 نظر" before persianDigits
            // converts the digits. Without a count, only the star and the number remain.
            Text(
                "★ ${"%.1f".format(rating).persianDigits()}${ratingCount?.let { " از ${it.toString().persianDigits()} نظر" } ?: ""}",
                color = c.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A detail price in toman is formatted with toman(). Otherwise the product's price
            // string is shown as is, with only its digits converted.
            Text(
                detail?.priceToman?.let { toman(it) } ?: product.price.persianDigits(),
                color = c.primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            (detail?.discount ?: product.discount)?.let { d ->
                Text(
                    d.toString().persianDigits() + "٪",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.error.copy(alpha = 0.14f))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    color = c.error,
                    fontSize = 11.sp,
                )
            }
        }
        // Old price falls back to the product's text only when that text is non-blank. A null
        // result hides the strikethrough line entirely.
        val old = detail?.oldPriceToman?.let { toman(it) }
            ?: product.oldPrice.takeIf { it.isNotBlank() }?.persianDigits()
        if (old != null) {
            Text(
                old,
                color = c.onSurfaceVariant,
                fontSize = 12.sp,
                textDecoration = TextDecoration.LineThrough,
            )
        }
        // Unlike the other fields, the product's own store wins. The detail store is used only
        // when the product's store is blank, and a blank result hides the line.
        val store = product.store.takeIf { it.isNotBlank() } ?: detail?.store.orEmpty()
        if (store.isNotBlank()) {
            Text("در $store", color = c.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/**
 * Section gives every block in the sheet the same heading style and a small trailing gap.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
        content()
        Spacer(Modifier.height(2.dp))
    }
}

/** پیام آماده‌ی «انتخاب». */
fun pickMessage(product: ChatProduct, detail: ShopProductDetail?): String {
    // Same precedence as Head, but the fallback product.price is used raw, without digit
    // conversion.
    val price = detail?.priceToman?.let { toman(it) } ?: product.price
    // Same store rule as Head: the product's store first, then the detail's, else an empty string.
    val store = product.store.takeIf { it.isNotBlank() } ?: detail?.store.orEmpty()
    val url = detail?.url ?: product.url
    return buildString {
        append("همین رو انتخاب کردم: ")
        // Long titles are cut to their first 120 characters.
        append((detail?.title ?: product.title).take(120))
        // A blank price or store leaves out its separator as well. For example, title T, price P,
        // no store and URL U gives "همین رو انتخاب کردم: T — P" followed by U on its own line.
        if (price.isNotBlank()) append(" — ").append(price)
        if (store.isNotBlank()) append(" از ").append(store)
        // The URL goes on its own line, and only when one of the two sources has it.
        url?.let { append('\n').append(it) }
    }
}
