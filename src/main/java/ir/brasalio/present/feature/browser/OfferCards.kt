/*
 * The ride and delivery quote cards: the prices of a quote, a voucher to apply, the kind to order,
 * and, when the agent asks to order, the confirm and decline buttons; a delivery ordered here can
 * be followed, with its driver, and cancelled with a reason.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentField
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A ride quote: its options by category, a voucher row, and the order buttons when [asked]. */
@Composable
internal fun RideOfferCard(executor: BrowserRelayExecutor, asked: BrowserRequest?, quote: RideQuote) {
    // The voucher coroutines run in this composition-bound scope, so a reprice still in flight is
    // cancelled when the card leaves the screen.
    val scope = rememberCoroutineScope()
    // Keyed on the quote, so the typed code resets to empty whenever a different quote object
    // arrives.
    val code = remember(quote) { mutableStateOf("") }
    PanelCard(Modifier.fillMaxWidth().padding(top = 10.dp).testTag("browser-ride-offer"), radius = 20.dp) {
        // Only the literal site value "tapsi" selects the first domain; every other value,
        // including an empty one, shows the second site's name.
        Text("قیمت سفر با ${siteName(if (quote.site == "tapsi") "tapsi.cab" else "snapp.taxi")}", style = MaterialTheme.typography.titleSmall)
        for (option in quote.options) {
            // An option without a price shows a placeholder word. The ETA part is added only when
            // it is non-null, and an unavailable option gets its reason, or a default phrase when
            // the reason is empty.
            val price = option.toman?.let { groupDigits(it.toString()) + " تومان" } ?: "نامشخص"
            Text(
                "${option.name}: $price" + (option.etaMinutes?.let { " · ${groupDigits(it.toString())} دقیقه" } ?: "") +
                    (if (option.available) "" else " (${option.reason.ifEmpty { "در دسترس نیست" }})"),
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Each edit is cut to 32 characters, so a longer pasted code keeps only its first 32.
        PresentField(code.value, { code.value = it.take(32) }, "کد تخفیف", modifier = Modifier.testTag("browser-ride-voucher"))
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons pass the same state holder rather than its current value. The apply
            // button passes false and the no-code button passes true.
            SecondaryButton("اعمال کد", { scope.launch { voucherRowReprice(executor, false, code) } }, Modifier.weight(1f))
            SecondaryButton("بدون کد", { scope.launch { voucherRowReprice(executor, true, code) } }, Modifier.weight(1f))
        }
        // The confirm and decline row appears only while an order request is pending.
        if (asked != null) OrderButtons(executor, asked)
    }
}

/** A delivery quote: its prices, the kind to order, the family's prices, a voucher, dismiss; cancel once ordered. */
@Composable
internal fun BoxOfferCard(executor: BrowserRelayExecutor, asked: BrowserRequest?, listener: CardListener?) {
    val scope = rememberCoroutineScope()
    // The quote comes from the executor on each recomposition. When it is null, only the order
    // buttons and the watch section can still appear.
    val quote = executor.boxQuote
    // Unlike the ride card, this state has no key, so a typed code survives a change of quote.
    val code = remember { mutableStateOf("") }
    PanelCard(Modifier.fillMaxWidth().padding(top = 10.dp).testTag("browser-box-offer"), radius = 20.dp) {
        if (quote != null) {
            Text("${quote.places.first} ← ${quote.places.second}", style = MaterialTheme.typography.titleSmall)
            for ((key, price) in quote.prices) {
                // An empty label falls back to the price's key.
                Text("${price.label.ifEmpty { key }}: ${groupDigits(price.toman.toString())} تومان", style = MaterialTheme.typography.bodyMedium)
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (key in quote.family) {
                    // Each kind in the family gets an equal-weight button, so a larger family
                    // makes every button narrower.
                    SecondaryButton(key, { scope.launch { selectBoxKind(executor, key) } }, Modifier.weight(1f))
                }
            }
            // Shown only when some kind still lacks a price. For example, a family of a and b with
            // only a priced shows it.
            if (quote.family.any { it !in quote.prices }) {
                SecondaryButton("قیمت همه", { scope.launch { requestBoxFamilyPrice(executor) } }, Modifier.fillMaxWidth())
            }
            PresentField(code.value, { code.value = it.take(32) }, "کد تخفیف", modifier = Modifier.testTag("browser-box-voucher"))
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton("اعمال کد", { scope.launch { applyTypedVoucher(executor, false, code) } }, Modifier.weight(1f))
                // boxDismissAction runs during composition and its result becomes the click
                // handler. Without a pending request there is no decline button, so this button is
                // the way out.
                if (asked == null) SecondaryButton("بستن", boxDismissAction(executor), Modifier.weight(1f))
            }
        }
        if (asked != null) OrderButtons(executor, asked)
        // The trip view and the cancel controls appear only while the executor watches an ordered
        // delivery.
        if (executor.boxWatch) {
            BoxTrip(executor)
            BoxCancel(executor, listener)
        }
    }
}

/**
 * Shows the commitWhat text for the request, then confirm and decline buttons that call decide
 * with true and false.
 */
@Composable
private fun OrderButtons(executor: BrowserRelayExecutor, asked: BrowserRequest) {
    Text(commitWhat(asked.summary, asked.label), modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PrimaryButton("تأیید", { executor.decide(true) }, Modifier.weight(1f).testTag("browser-offer-confirm"))
        SecondaryButton("انصراف", { executor.decide(false) }, Modifier.weight(1f).testTag("browser-offer-decline"))
    }
}

// What each step of a delivery reads as, from cancelled (-1) to delivered (4).
private val boxSteps = listOf("لغو شد", "در جستجوی پیک", "پیک پذیرفت", "پیک به مبدأ رسید", "بسته برداشته شد", "تحویل شد")

/** The ordered delivery's step and driver, read again every ten seconds, the driver's photo through [RideImages]. */
@Composable
private fun BoxTrip(executor: BrowserRelayExecutor) {
    // The first read happens at once, then one every 10 s. The loop stops when the composable
    // leaves or the executor changes, because either cancels the effect at its delay.
    LaunchedEffect(executor) {
        while (true) {
            executor.viewBox()
            delay(10_000)
        }
    }
    // This return comes after the effect, so polling has already started even while there is
    // nothing to draw yet.
    val live = executor.boxLive ?: return
    // The value starts as null and reloads when the photo URL changes. Only an https URL is
    // loaded; any other value leaves the photo null.
    val photo by produceState<ImageBitmap?>(null, live.photo) { value = live.photo.takeIf { it.startsWith("https://") }?.let { RideImages.load(it) } }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        photo?.let { Image(it, contentDescription = live.name, modifier = Modifier.size(40.dp).testTag("browser-box-driver")) }
        // Step -1 reads index 0 and step 4 reads index 5. Empty parts are dropped before joining.
        Text(
            listOf(boxSteps[live.step + 1], live.name, live.vehicle, live.plate).filter { it.isNotEmpty() }.joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun BoxCancel(executor: BrowserRelayExecutor, listener: CardListener?) {
    val scope = rememberCoroutineScope()
    // The reason is cut to 200 characters on each edit.
    val reason = remember { mutableStateOf("") }
    val said = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    PresentField(reason.value, { reason.value = it.take(200) }, "دلیل لغو", modifier = Modifier.testTag("browser-box-reason"))
    // Heard text replaces the typed reason rather than being appended to it.
    VoiceField("note", listener) { heard, _ -> reason.value = heard }
    // Any non-empty said text is shown in the bad colour.
    if (said.value.isNotEmpty()) Text(said.value, color = PresentTokens.bad, style = MaterialTheme.typography.labelMedium)
    SecondaryButton(
        "لغو سفارش",
        {
            // busy is set before launching, so the button is disabled on the next frame and a
            // second tap cannot start another cancel. Only cancelBoxAndClose can clear it, because
            // nothing here sets it back.
            busy.value = true
            // The trailing lambda is empty, so whenever the helper calls it, nothing more happens.
            scope.launch { cancelBoxAndClose(executor, 0, reason, said, busy) {} }
        },
        Modifier.fillMaxWidth(),
        enabled = !busy.value,
        color = PresentTokens.bad,
    )
}
