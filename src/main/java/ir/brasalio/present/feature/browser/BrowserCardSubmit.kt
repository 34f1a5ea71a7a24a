/*
 * Builds parts of the browser screen: the submit logic for a card form, pure helpers that turn a
 * sign-in form's field kinds, a phone number, a commit summary or a host into fills, steps and
 * display text, and the app offer composable. Callers create the Compose state holders
 * (MutableState, SnapshotStateMap) and pass them in. Small top-level functions read or write those
 * holders. browserCardSubmit is the only code here that drives the executor: it decides a commit,
 * starts the background save chain under busy, or submits the typed values.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PanelCard
import kotlinx.coroutines.launch

/**
 * Thin read and write helpers for the card's flag holders, so that lambdas can share one
 * MutableState without capturing it directly.
 */
internal fun useSavedFlag(useSaved: MutableState<Boolean>): Boolean = useSaved.value

private fun setUseSavedFlag(useSaved: MutableState<Boolean>, value: Boolean) { useSaved.value = value }

private fun saveFlag(save: MutableState<Boolean>): Boolean = save.value

private fun setSaveFlag(save: MutableState<Boolean>, value: Boolean) { save.value = value }

internal fun setBusyFlag(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun busyFlag(busy: MutableState<Boolean>): Boolean = busy.value

/**
 * Submit action of the browser card. A [BrowserRequest.Kind.COMMIT] is
 * decided directly. A pay card that uses or saves a stored card checks
 * every shown field and then runs the save chain in the background while
 * [busy] is set. Otherwise the typed [values] go to
 * [BrowserRelayExecutor.submitCard]; on success the inputs are cleared,
 * on failure the hint asks for any empty field.
 */
internal fun browserCardSubmit(
    asked: BrowserRequest,
    executor: BrowserRelayExecutor,
    pay: Boolean,
    shownFields: List<Pair<String, String>>,
    scope: kotlinx.coroutines.CoroutineScope,
    values: SnapshotStateMap<String, String>,
    busy: MutableState<Boolean>,
    useSaved: MutableState<Boolean>,
    save: MutableState<Boolean>,
    hint: MutableState<String>,
    context: android.content.Context,
) {
    // Ignore taps while the save chain is still running.
    if (busy.value) return
    // A confirmation needs nothing typed.
    if (asked.kind == BrowserRequest.Kind.COMMIT) {
        // Approval goes through without looking at values, since a commit card shows no inputs.
        executor.decide(true)
        return
    }
    val fail = "همهٔ خانه‌ها را پر کنید."
    // A stored or to-be-stored card goes through the async save chain;
    // typed input submits synchronously.
    when {
        // Both flags are checked only for pay cards. With neither flag set, or on a non-pay card,
        // control falls to the typed-input branches below.
        pay && (useSaved.value || save.value) -> {
        // Only the fields currently shown are checked here. The later hint check uses every field
        // in asked.fields instead.
        if (shownFields.any { values[it.first].isNullOrBlank() }) {
            hint.value = fail
            return
        }
        // `busy` blocks a second tap the whole time the chain runs.
        busy.value = true
        // launch returns at once, so this function ends while the chain is still running in scope.
        scope.launch {
            browserCardSaveAndSubmit(
                executor, context, values, useSaved, hint, busy,
            )
        }
        }
        // The branch condition itself submits a snapshot copy of the values. It runs only when the
        // pay branch did not match. A true result clears every typed input, and a false result
        // falls through to the hint branch.
        executor.submitCard(values.toMap()) -> values.clear()
        else -> hint.value = if (asked.fields.all { (k, _) -> !values[k].isNullOrBlank() }) "" else fail
    }
}

/**
 * The phone-number fill for a SIGNIN form: every field of kind "phone"
 * gets [phone]; other kinds and a null or blank [phone] fill nothing.
 */
internal fun accountPhoneFill(
    kind: BrowserRequest.Kind,
    fields: List<Pair<String, String>>,
    phone: String?,
): Map<String, String> =
    if (kind == BrowserRequest.Kind.SIGNIN && !phone.isNullOrBlank()) {
        // Every phone-kind key maps to the same number, so duplicate keys cannot change the
        // result.
        fields.filter { it.second == "phone" }.associate { it.first to phone }
    } else {
        emptyMap()
    }

/**
 * Where a sign-in form stands: an OTP box asks for the code, a form made
 * only of phone fields asks for the number, anything else is another step.
 */
internal fun signinStep(kinds: List<String>): SigninStep = when {
    "otp" in kinds -> SigninStep.Code
    // An OTP field wins even when phone fields are also present. For example, ["phone","phone"]
    // gives Number, while ["phone","password"] and an empty list both give Other.
    kinds.isNotEmpty() && kinds.all { it == "phone" } -> SigninStep.Number
    else -> SigninStep.Other
}

/**
 * Plain words under the account card's details for each sign-in step.
 */
internal fun signinHint(step: SigninStep, site: String): String = when (step) {
    SigninStep.Code ->
        "کد پیامکی‌ای که $site فرستاد رو بنویس. اگه پیامک برسه، خودش پیشنهاد می‌شه."
    SigninStep.Number ->
        "شماره موبایلت رو بنویس؛ $site یه کد پیامکی برات می‌فرسته."
    SigninStep.Other ->
        "اطلاعات ورودت به $site رو بنویس."
}

/**
 * The line naming what a confirmation card commits: the trimmed
 * [summary] when it isn't empty, otherwise a line built from the button
 * [label], or the address line when there is no label.
 */
internal fun commitWhat(summary: String, label: String): String {
    val s = summary.trim()
    // A summary of only spaces counts as empty. With summary "  " and label "", the address line
    // is returned.
    return if (s.isEmpty()) {
        if (label.isBlank()) "باز کردن این نشانی" else "زدن دکمهٔ «$label»"
    } else {
        s
    }
}

internal fun siteName(host: String): String {
    val h = host.lowercase().removePrefix("www.")
    return when {
        h.endsWith("snappfood.ir") -> "اسنپ‌فود"
        h.endsWith("snapp.market") -> "اسنپ‌مارکت"
        h.endsWith("snapp.taxi") || h.endsWith("snapp.ir") -> "اسنپ"
        h.endsWith("tapsi.cab") || h.endsWith("tapsi.ir") -> "تپسی"
        h.endsWith("digikala.com") -> "دیجی‌کالا"
        h.endsWith("torob.com") -> "ترب"
        h.endsWith("basalam.com") -> "باسلام"
        h.endsWith("divar.ir") -> "دیوار"
        h.endsWith("mci.ir") -> "همراه اول"
        h.endsWith("irancell.ir") -> "ایرانسل"
        h.isEmpty() -> "سایت"
        else -> h
    }
}

/**
 * The app offer card: a panel showing [offer]. Its hint resets when the
 * offer changes, and the view ignores touches while it is obscured.
 */
@Composable
internal fun AppOfferCard(executor: BrowserRelayExecutor, offer: AppOffer) {
    val colors = MaterialTheme.colorScheme
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed on offer, so a new offer starts with an empty hint and an old message never carries
    // over.
    val hint = remember(offer) { mutableStateOf("") }
    // This sets the flag on the whole hosting View, not just this card, and it is set again on
    // every recomposition.
    LocalView.current.filterTouchesWhenObscured = true
    PanelCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .testTag("browser-app-offer"),
        radius = 20.dp,
        padding = PaddingValues(14.dp),
    ) {
        AppOfferCardContent(offer, colors, hint, executor, context, this)
    }
}

/**
 * Accessors for the hint holder, used by the card's inner content.
 */
private fun appOfferHint(hint: MutableState<String>): String = hint.value

private fun setAppOfferHint(hint: MutableState<String>, value: String) { hint.value = value }
