/*
 * Renders a confirmation card for a pending in-page browser request (a sign-in, a tap on one site
 * button, or a payment) and collects the values the page's fields ask for. The request's kind and
 * fields pick the icon, title, explanatory text and which inputs appear. Typed values, saved-card
 * use, the save prompt, the busy flag and the error hint are all remembered per request, so a new
 * request starts from empty state. Confirm passes that state to browserCardSubmit, and decline
 * clears typed values and calls executor.decide(false). A saved card is read from the executor
 * only for payments, and while it is in use the wallet fields are hidden.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentField
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.core.designsystem.ShellIcon
import ir.brasalio.present.core.designsystem.StatusPill

/**
 * The composable draws one card for one request and does not return until the user acts. The
 * listener is used only for voice entry on sign-in fields, and the "view page" link appears only
 * when onShowPage is given.
 */
@Composable
fun BrowserCard(
    asked: BrowserRequest,
    executor: BrowserRelayExecutor,
    modifier: Modifier = Modifier,
    listener: CardListener? = null,
    onShowPage: (() -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    val site = remember(asked) { asked.host.removePrefix("www.").lowercase().ifEmpty { "این سایت" } }
    val pay = asked.kind == BrowserRequest.Kind.PAY
    // The step is computed once per request from the field list. It drives the icon, the sign-in
    // hint and the confirm label.
    val step = remember(asked) { signinStep(asked.fields.map { it.second }) }
    val icon =
        when {
            // The code step is checked before pay, so a payment page that asks for a code still
            // shows the key icon.
            step == SigninStep.Code -> PresentIcon.Key
            pay -> PresentIcon.Card
            else -> PresentIcon.Shield
        }
    // Pay is checked first. A commit gets the order title only when orderWords matches its summary
    // or label. Every other kind, not just sign-in, gets the sign-in title.
    val title = remember(asked) {
        when {
            pay -> "پرداخت در پس‌زمینه"
            asked.kind == BrowserRequest.Kind.COMMIT ->
                if (orderWords.containsMatchIn(asked.summary) ||
                    orderWords.containsMatchIn(asked.label)
                ) {
                    "ثبت سفارش در پس‌زمینه"
                } else {
                    "تأیید در پس‌زمینه"
                }

            else -> "ورود در پس‌زمینه"
        }
    }
    // The field ref and the account phone that were prefilled into this card.
    var prefilled by remember(asked) { mutableStateOf<Pair<String, String>?>(null) }
    // Error text shown in red under the fields whenever it is non-empty. The state object itself
    // is handed to browserCardSubmit.
    val hint = remember(asked) { mutableStateOf("") }
    // Maps each field ref to its typed text. Being a snapshot map, each edit recomposes only what
    // reads it, and keying it to the request drops old values when a new request arrives.
    val values = remember(asked) { mutableStateMapOf<String, String>() }
    // This is the scope the confirm action launches its work in. It lives as long as this card
    // stays in composition.
    val scope = rememberCoroutineScope()

    PanelCard(modifier = modifier.testTag("browser-card")) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.primary),
                contentAlignment = Alignment.Center,
            ) { ShellIcon(icon, colors.onPrimary, 18.dp) }

            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)

                Text(
                    asked.host,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium.copy(textDirection = TextDirection.Ltr),
                )
            }

            // The pill always reads as waiting. It does not change with busy or hint.
            StatusPill(label = "منتظر شما", color = PresentTokens.wait)
        }

        Spacer(Modifier.height(10.dp))

        // The payable page data, shown as plain text.
        if (pay && asked.amount.isNotEmpty()) {
            // The amount is digit-grouped for reading. A missing unit is replaced by an explicit
            // unknown-unit note rather than left blank.
            Text(
                "مبلغ روی صفحهٔ بانک: ${groupDigits(asked.amount)} " +
                    asked.unit.ifEmpty { "(واحد نامشخص)" },
                modifier = Modifier.testTag("browser-card-amount"),
                style = MaterialTheme.typography.titleSmall,
            )
        }

        if (pay && asked.merchant.isNotEmpty()) {
            Text("پذیرنده: ${asked.merchant}", modifier = Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodyMedium)
        }

        if (pay && asked.summary.isNotBlank()) {
            Text("توضیح Cupi: ${asked.summary}", modifier = Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodyMedium)
        }

        // One note is always shown for payments. It tells the user either to check the amount on
        // the page itself, when none was found, or to cancel if the amount read from the page
        // differs from their order.
        if (pay) {
            Text(
                text = if (asked.amount.isEmpty()) {
                    "مبلغ را در خود صفحهٔ بانک ببینید («دیدن صفحه»)؛ گوشی آن را در صفحه پیدا نکرد."
                } else {
                    "مبلغ را گوشی از خود صفحهٔ بانک خوانده است؛ اگر با سفارش شما فرق دارد، انصراف بزنید."
                },
                modifier = Modifier.padding(top = 4.dp),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // A saved card is used by default when one exists and the page asks for wallet fields.
        val saved = if (pay) executor.savedCard else null
        // The initial value is true only when a saved card exists and at least one field kind is
        // in walletKinds. Because it is remembered per request, choosing another card survives
        // recomposition. The saved card itself is re-read from the executor on every composition.
        val useSaved = remember(asked) {
            mutableStateOf(saved != null && asked.fields.any { it.second in walletKinds })
        }
        // Whether the user asked to store the typed card. It starts unchecked for every request.
        val save = remember(asked) { mutableStateOf(false) }
        // Handed to browserCardSubmit together with the other states. It is not read anywhere in
        // this composable.
        val busy = remember(asked) { mutableStateOf(false) }
        val context = LocalContext.current

        // With the saved card in use, the wallet fields are not asked for.
        val shownFields = if (useSaved.value) asked.fields.filter { it.second !in walletKinds } else asked.fields
        // An SMS code is offered only when a code or PIN field is asked; it fills that field.
        val codeRef = asked.fields.firstOrNull { it.second == "otp" || it.second == "pin" }?.first
        // Consent is requested only when an otp or pin field exists. A received code is cut to 64
        // characters and written into the first such field, the same cap as typed input.
        SmsCodeConsent(codeRef != null) { code -> codeRef?.let { values[it] = code.take(64) } }

        // Commit requests show only a description and a warning and collect no fields. Every other
        // kind falls through to the field form.
        when (asked.kind) {
            BrowserRequest.Kind.COMMIT -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.primary.copy(alpha = 0.08f))
                        .padding(12.dp)
                        .testTag("browser-card-what"),
                ) {
                    // The box restates in plain words what the approved tap will do, built from
                    // the summary and label.
                    Text("چی انجام می‌شه", color = colors.primary, style = MaterialTheme.typography.labelMedium)
                    Text(
                        commitWhat(asked.summary, asked.label),
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                Text(
                    "دکمهٔ سایت: «${asked.label.ifBlank { "نشانی" }}» در $site",
                    modifier = Modifier.padding(top = 8.dp),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // An ordering label means the tap may place an order or a payment.
                val real = orderWords.containsMatchIn(asked.label) ||
                    orderWords.containsMatchIn(asked.summary)
                // An ordering match turns this line red and warns that approval really places the
                // order or payment. Otherwise it says only the one button will be tapped.
                Text(
                    if (real) {
                        "⚠️ با تأیید تو این کار واقعاً انجام می‌شه و ممکنه سفارش یا پرداخت ثبت کنه."
                    } else {
                        "فقط همین یک دکمه زده می‌شه."
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    color = if (real) PresentTokens.bad else colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            else -> {
            // Only sign-in requests show the step hint. Pay requests go straight to the saved-card
            // block or the fields.
            if (asked.kind == BrowserRequest.Kind.SIGNIN) {
                // The current sign-in step, as text.
                Text(
                    signinHint(step, site),
                    modifier = Modifier.padding(bottom = 4.dp).testTag("browser-card-step"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Both conditions are needed: useSaved can stay true only while saved is non-null, and
            // saved is null outside payments.
            if (saved != null && useSaved.value) {
                Text(
                    "کارت ذخیره‌شده: ${saved.bank} ••••${saved.last4}",
                    modifier = Modifier.testTag("browser-card-saved"),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "شماره، تاریخ و CVV2 پس از اثر انگشت از همین گوشی در صفحه نوشته می‌شود.",
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // "Other card" only stops using the saved card here; it stays stored.
                    Text(
                        "کارت دیگر",
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(role = Role.Button) { useSaved.value = false }
                            .padding(6.dp),
                        color = colors.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        "حذف این کارت از گوشی",
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(role = Role.Button) {
                                // The card is removed from the executor, and then useSaved is
                                // cleared so the wallet fields come back on the next composition.
                                executor.forgetSavedCard()
                                useSaved.value = false
                            }.padding(6.dp),
                        color = PresentTokens.bad,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // Typed values are capped at 64 characters.
            for ((ref, kind) in shownFields) {
                // Supplies the label, keyboard type and secrecy for this field kind. Secret kinds
                // are masked in the text field.
                val look = look(kind)
                val value = values[ref].orEmpty()
                // The test tag carries the field kind, so tests locate inputs by kind rather than
                // by ref.
                PresentField(
                    value = value,
                    onValueChange = { values[ref] = it.take(64) },
                    label = look.label,
                    placeholder = when (kind) {
                        "phone" -> "۰۹۱۲۳۴۵۶۷۸۹"
                        "otp" -> "کد $site رو اینجا بنویس"
                        else -> ""
                    },
                    modifier = Modifier.testTag("browser-card-$kind"),
                    keyboardType = look.keyboard,
                    true,
                    secret = look.secret,
                )
                // Voice entry is offered on sign-in fields only.
                if (asked.kind == BrowserRequest.Kind.SIGNIN) {
                    // Heard text replaces the field value with the same 64-character cap. The
                    // second callback value is ignored.
                    VoiceField(kind, listener) { heard, _ ->
                        values[ref] = heard.take(64)
                    }
                }
            }
            // Shown while the prefilled account phone is still the field's value.
            prefilled?.takeIf { values[it.first] == it.second }?.let {
                    Text(
                        "شمارهٔ حسابت رو گذاشتم؛ اگه این سایت شمارهٔ دیگه‌ای می‌خواد، عوضش کن.",
                        modifier = Modifier.padding(top = 2.dp).testTag("browser-card-account-phone"),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
            }
            // Storing the card is offered only when a wallet exists and a card field is asked.
            if (pay && !useSaved.value && executor.wallet != null) {
                // The save prompt needs a card-kind field among all the request's fields, not just
                // the shown ones. Together with the outer check it requires a payment, no saved
                // card in use, and a wallet on the executor.
                if (asked.fields.any { it.second == "card" }) {
                    // Remembered against the save state so the Checkbox gets the same lambda
                    // object across recompositions.
                    val onSavePrompt = remember(save) { { checked: Boolean -> save.value = checked } }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(role = Role.Checkbox) { save.value = !save.value }
                            .padding(vertical = 6.dp)
                            .testTag("browser-card-save"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Checkbox(checked = save.value, onCheckedChange = onSavePrompt)
                        Text(
                            "این کارت را فقط روی همین گوشی، با قفل اثر انگشت، ذخیره کن",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
            // This privacy note is shown for every non-commit request, whether or not any field is
            // visible.
            Text(
                "🔒 فقط روی همین گوشی می‌مونه و مستقیم توی صفحهٔ سایت نوشته می‌شه؛ برای Cupi و سرور فرستاده نمی‌شه.",
                modifier = Modifier.padding(top = 4.dp),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The label names the site button that will be pressed after the fields are filled.
            // Without a label this line is skipped.
            if (asked.label.isNotEmpty()) {
                Text(
                    "بعدش دکمهٔ «${asked.label}» سایت زده می‌شه.",
                    modifier = Modifier.padding(top = 2.dp),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            }
        }

        // The hint text shows for both commit and field requests, since it sits outside the kind
        // branch.
        if (hint.value.isNotEmpty()) {
            Text(
                hint.value,
                modifier = Modifier.padding(top = 6.dp),
                color = PresentTokens.bad,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The order matters: a saved or to-be-saved card wins over the plain pay label. For
            // sign-in, the number step reads "continue" when there is no site button label and
            // "send code" when there is one; the code step reads "confirm code".
            val confirmLabel = when {
                // The button names the fingerprint step when the card is filled from storage.
                pay && (useSaved.value || save.value) -> "پرداخت با اثر انگشت"
                pay -> "تأیید و پرداخت"
                asked.kind == BrowserRequest.Kind.SIGNIN -> when (step) {
                    SigninStep.Number -> if (asked.label.isEmpty()) "ادامه" else "ارسال کد"
                    SigninStep.Code -> "تأیید کد"
                    else -> "ورود"
                }
                else -> "تأیید"
            }
            // The click lambda is rebuilt whenever any key changes. For example, toggling useSaved
            // changes shownFields, so the next tap submits the new field set.
            PrimaryButton(
                text = confirmLabel,
                onClick = remember(
                    busy,
                    asked,
                    executor,
                    pay,
                    useSaved,
                    save,
                    shownFields,
                    values,
                    hint,
                    scope,
                    context,
                ) {
                    {
                        // The state objects themselves, not their current values, are passed here.
                        // That lets the submit step read and update busy, hint, save and useSaved
                        // after the tap.
                        browserCardSubmit(
                            asked,
                            executor,
                            pay,
                            shownFields,
                            scope,
                            values,
                            busy,
                            useSaved,
                            save,
                            hint,
                            context,
                        )
                    }
                },
                modifier = Modifier.weight(1f).testTag("browser-card-confirm"),
            )

            // Keyed on the map and executor only, because declining needs no other state.
            SecondaryButton(
                text = "انصراف",
                onClick = remember(values, executor) {
                    {
                        // Typed values are cleared before declining.
                        values.clear()
                        // The typed values are cleared before the decline is reported, so nothing
                        // typed stays in this card's state afterwards.
                        executor.decide(false)
                    }
                },
                modifier = Modifier.weight(1f).testTag("browser-card-decline"),
            )
        }
        // The link is centered under the buttons and runs the caller's callback directly.
        if (onShowPage != null) {
            Text(
                "دیدن صفحه",
                modifier = Modifier
                    .padding(top = 8.dp)
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(role = Role.Button, onClick = onShowPage)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = colors.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
