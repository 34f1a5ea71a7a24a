/*
 * Turns free-text prices into whole toman amounts and draws the products as a bar chart, cheapest
 * first. priceBars parses each product's price, drops the ones that fail, and sorts the rest in
 * ascending order. PriceCompare draws nothing unless at least two prices parse. Each bar's width
 * is its price divided by the highest price. A flag flipped once after the first composition makes
 * every bar grow from zero, with each row starting a little later than the one above it.
 */
package ir.brasalio.present.feature.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * متن قیمت را به عدد تومان تبدیل می‌کند؛ ارقام فارسی و عربی به لاتین برگردانده می‌شوند
 * و واحدهای «میلیون»، «هزار» و «ریال» در نظر گرفته می‌شوند.
 */
fun tomanOf(price: String): Long? {
    // Persian and Arabic-Indic digits are moved to ASCII by their offset from zero, and the Arabic
    // decimal mark becomes '.', so "۱۲٫۵" reads as "12.5".
    val latin = price.map {
        when {
            it in '۰'..'۹' -> ('0' + (it - '۰'))
            it in '٠'..'٩' -> ('0' + (it - '٠'))
            it == '٫' -> '.'
            else -> it
        }
    }.joinToString("")
    // Commas, Arabic separators and spaces are all removed before matching, so "1,250,000" becomes
    // one number and a comma can never act as a decimal point.
    val cleaned = latin.replace(Regex("[,٬،\\s]"), "")
    // Only the first number in the text is used, and text with no digits yields null.
    val num = Regex("\\d+(\\.\\d+)?").find(cleaned)?.value?.toDoubleOrNull() ?: return null
    // Unit words are checked in this order, and the first match wins: "2.5 میلیون" gives 2,500,000
    // and "50000 ریال" gives 5,000.
    val toman = when {
        cleaned.contains("میلیون") -> num * 1_000_000
        cleaned.contains("هزار") -> num * 1_000
        cleaned.contains("ریال") -> num / 10
        else -> num
    }
    // toLong drops the fraction, so zero or a result below one (such as "5 ریال", which is 0.5)
    // returns null.
    return toman.toLong().takeIf { it > 0 }
}

data class PriceBar(val product: ChatProduct, val toman: Long)

/**
 * Products whose price does not parse are left out, and the stable sort keeps equal prices in
 * their input order.
 */
fun priceBars(products: List<ChatProduct>): List<PriceBar> =
    products
        .mapNotNull { p -> tomanOf(p.price)?.let { PriceBar(p, it) } }
        .sortedBy { it.toman }

/**
 * نمودار میله‌ای مقایسهٔ قیمت میان فروشگاه‌های یک محصول؛ ارزان‌ترین در بالا و با رنگ اصلی.
 */
@Composable
fun PriceCompare(products: List<ChatProduct>, onOpen: (ChatProduct) -> Unit) {
    // Keyed on the list, so parsing and sorting run again only when a different list arrives.
    val bars = remember(products) { priceBars(products) }
    // حداقل دو قیمت قابل فهم لازم است؛ وگرنه نمودار معنا ندارد.
    if (bars.size < 2) return

    val cs = MaterialTheme.colorScheme
    // Because bars is sorted ascending, the last entry holds the highest price, which scales every
    // width, and the first holds the lowest.
    val maxPrice = bars.last().toman.toFloat()
    val cheapest = bars.first().toman

    // The flag is not keyed on products, so the grow-in runs once per entry into composition; a
    // new list animates from the current widths to the new ones.
    var grown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { grown = true }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .testTag("chat-price-compare"),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // For prices 100,000 and 400,000, the fractions are 0.25 and 1.0; a price of 50,000 would
        // give 0.125, which is raised to the 0.18 floor so the bar can still hold its label. The
        // start delays are 0, 90 and 180 ms down the rows.
        bars.forEachIndexed { index, bar ->
            val fraction by animateFloatAsState(
                targetValue = if (grown) (bar.toman / maxPrice).coerceIn(0.18f, 1f) else 0f,
                animationSpec = tween(durationMillis = 650, delayMillis = index * 90),
                label = "bar",
            )
            // Only index 0 gets the cheapest styling, so a second item with the same price shows a
            // difference of zero instead.
            val isCheapest = index == 0
            // Clipping before clickable keeps the touch feedback inside the rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onOpen(bar.product) },
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back to the product title when the store name is blank.
                    Text(
                        text = bar.product.store.ifBlank { bar.product.title },
                        modifier = Modifier.weight(1f),
                        fontSize = 12.5.sp,
                        fontWeight = if (isCheapest) FontWeight.SemiBold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The difference is never negative, because the bars are sorted ascending.
                    Text(
                        text = if (isCheapest) "ارزان‌ترین" else "+${toman(bar.toman - cheapest)}",
                        color = if (isCheapest) cs.primary else cs.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
                // The track always spans the full width, and the inner box fills only the animated
                // fraction of it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 3.dp)
                        .height(20.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(cs.surfaceContainerHigh.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(7.dp))
                            .background(
                                if (isCheapest) {
                                    Brush.horizontalGradient(listOf(cs.primary, cs.tertiary))
                                } else {
                                    Brush.horizontalGradient(
                                        listOf(
                                            cs.outline.copy(alpha = 0.55f),
                                            cs.outline.copy(alpha = 0.35f),
                                        ),
                                    )
                                },
                            ),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The text colour is paired with the bar fill: onPrimary on the primary
                        // gradient, onSurface on the outline gradient.
                        Text(
                            text = toman(bar.toman),
                            modifier = Modifier.padding(horizontal = 8.dp),
                            color = if (isCheapest) cs.onPrimary else cs.onSurface,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
