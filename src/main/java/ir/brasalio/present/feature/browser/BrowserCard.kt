/*
 * Draws the card for the browser relay executor's pending request, or an offer card when no
 * request is pending. Box-order and ride-request commits go to their own offer cards. Every other
 * request gets a form card whose title, action label and window protection depend on the request
 * kind, with field values, hint and phone prefill remembered per request. The send button marks
 * the executor busy, passes a copy of the entered values to BrowserBridge's login or checkout,
 * reports the outcome through executor.complete or setError, and then clears busy. When the card
 * is disposed, the login for the fields it holds is ended.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.Icon
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.feature.browser.BrowserRequest.Kind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun BrowserCard(
  executor: BrowserRelayExecutor,
  onShowPage: (() -> Unit)? = null,
  listener: CardListener? = null,
) {
  // No pending request: show whichever offer card applies.
  val asked = executor.request ?: run {
    // The first matching branch wins: a shown box price card beats a shown ride price card. The
    // ride card also needs a quote, so with priceCardShown set and no quote nothing is drawn.
    // Otherwise the app offer is drawn, or nothing when it is null.
    when {
      executor.boxPriceCardShown -> BoxOfferCard(executor, null, listener)
      executor.priceCardShown -> executor.rideQuote?.let { RideOfferCard(executor, null, it) }
      else -> executor.appOffer?.let { AppOfferCard(executor, it) }
    }
    // Returning here keeps every piece of the request form below out of composition.
    return
  }
  // A ride quote counts only while it is under ten minutes old.
  val quote = executor.rideQuote?.takeIf { System.currentTimeMillis() - it.at < 10 * 60_000L }
  // A box order confirmation takes precedence over a ride quote.
  if (asked.kind == Kind.COMMIT && asked.ref == "site_api"
    && (asked.label == SiteApi.commitLabels["snappbox.order"] || asked.label == SiteApi.commitLabels["tapsibox.order"])
  ) {
    BoxOfferCard(executor, asked, listener)
    return
  }
  // A ride request commit with a fresh quote shows the ride offer card.
  if (asked.kind == Kind.COMMIT && asked.ref == "site_api" && quote != null
    && (asked.label == SiteApi.commitLabels["snapp.ride_request"] || asked.label == SiteApi.commitLabels["tapsi.ride_request"])
  ) {
    // A ride-request commit whose quote is missing or at least 600,000 ms old falls through to the
    // generic confirmation card below.
    RideOfferCard(executor, asked, quote)
    return
  }
  val colors = MaterialTheme.colorScheme
  // Ignore touches while another window obscures the card.
  LocalView.current.filterTouchesWhenObscured = true
  // Work launched from this scope is cancelled when the card leaves composition, so a pending
  // submit does not outlive it.
  val scope = rememberCoroutineScope()
  // Field values, the hint and the prefilled phone start over for each request.
  val values = remember(asked) { mutableStateMapOf<String, String>() }
  var hint by remember(asked) { mutableStateOf("") }
  var prefilled by remember(asked) { mutableStateOf<Pair<String, String>?>(null) }
  // Fill still-empty phone fields with the account phone, once per request; a failed lookup fills nothing.
  LaunchedEffect(asked) {
    // Cancellation is rethrown so that a changed request or a disposed card stops the effect
    // instead of counting as a failed lookup.
    val saved = try {
      executor.accountPhone()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      null
    }
    // Only fields whose value is null or empty are filled, so anything the user has already typed
    // stays. If several fields are filled, prefilled ends up holding the last one.
    for ((ref, phone) in accountPhoneFill(asked.kind, asked.fields, saved)) if (values[ref].isNullOrEmpty()) {
      values[ref] = phone
      prefilled = ref to phone
    }
  }
  // Secure the window for sign-in and payment cards.
  SecureWindow(asked.kind != Kind.COMMIT)
  // End this card's login when the card goes away, scoped to its own fields.
  DisposableEffect(asked) { onDispose { BrowserBridge.endLogin(values.keys) } }
  val site = siteName(asked.host)
  // The sign-in step is worked out from the second element of each field pair, and it drives both
  // the code hint and the sign-in button label.
  val step = signinStep(asked.fields.map { it.second })
  // The when covers all three kinds, so every request gets a title and icon. Only the sign-in
  // title names the site.
  val (title, icon) = when (asked.kind) {
    Kind.COMMIT -> "تأییدت لازمه" to PresentIcon.Check
    Kind.SIGNIN -> "ورود به $site" to PresentIcon.User
    Kind.PAY -> "پرداخت" to PresentIcon.Bag
  }
  PanelCard(
    modifier = Modifier.fillMaxWidth().padding(top = 10.dp).testTag("browser-card"),
    radius = 20.dp,
    padding = PaddingValues(14.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(icon, contentDescription = null, tint = colors.primary, modifier = Modifier.size(16.dp))
      Spacer(Modifier.width(6.dp))
      Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    }
    // The hint row shows the prefilled phone or, at the code step, the code hint.
    val codeHint = hint.takeIf { step == SigninStep.Code && it.isNotBlank() }
    // Confirmation cards never show the hint row, even when a phone was prefilled.
    if (asked.kind != Kind.COMMIT && (codeHint != null || prefilled != null)) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("browser-hint"),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(PresentIcon.Send, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(11.dp))
        Spacer(Modifier.width(5.dp))
        // A prefilled phone outranks the code hint.
        val message = prefilled?.let { "شماره $site (${it.second})" } ?: codeHint
        Text(message.orEmpty(), style = MaterialTheme.typography.labelSmall, color = PresentTokens.Dim)
      }
    }
    ConsentRow(asked, executor, listener)
    CoveredFields(values)

    if (asked.kind == Kind.COMMIT) {
      val label = commitLabel(asked.label)
      Text("روی «تأیید» بزن تا $label درخواست شود — لغوش موقع تأیید با خودتونه.", style = MaterialTheme.typography.labelSmall, color = PresentTokens.Dim, modifier = Modifier.padding(top = 6.dp))
    }

    // A non-null sign-in error appears in the error color above the action buttons.
    val error = signinError(asked, executor)
    if (error != null) {
      Text(error, style = MaterialTheme.typography.labelSmall, color = colors.error, modifier = Modifier.testTag("browser-error"))
    }

    val required = asked.fields
    // Every required ref needs a non-blank value. For example, with fields phone and code, where
    // phone is "0912" and code is " ", canSend is false. A request with no fields can always be
    // sent.
    val canSend = required.all { (ref, _) -> values[ref]?.isNotBlank() == true }
    val actionLabel = when (asked.kind) {
      Kind.COMMIT -> "تأیید"
      Kind.SIGNIN -> signinButton(step)
      Kind.PAY -> "ادامه در درگاه"
    }
    Row(modifier = Modifier.fillMaxWidth().padding(top = 22.dp), verticalAlignment = Alignment.CenterVertically) {
      Button(
        onClick = {
          val dest = asked.kind
          executor.setBusy(true)
          scope.launch {
            when (dest) {
              // The sent map is a copy of the current values, passed through sendFields with the
              // set of required refs. After a successful login, any entered values are cleared so
              // the next step starts empty, and the next step's hint is set.
              Kind.SIGNIN -> BrowserBridge.submitLogin(asked, values.toMap().sendFields(required.map { it.first }.toSet()))
                .onSuccess { state -> values.clear(); hint = wizardStepHint(site, state.step.name) }
                .onFailure { if (it !is CancellationException) executor.setError(showError(asked.kind, it)) }
              else -> BrowserBridge.submitCheckout(asked, values.toMap().sendFields(required.map { it.first }.toSet()))
                .onSuccess { url ->
                  val title = if (dest == Kind.COMMIT) "تأیید" else "پرداخت"
                  // A blank URL means there is no further page: a success sound plays and a text
                  // card saying it is done completes the request.
                  if (url.isBlank()) {
                    // No redirect URL: the checkout finished here.
                    SoundEngine.play(Sound.Success)
                    // The table argument carries the commit label only for confirmations, and it
                    // is null for payments.
                    executor.complete(Prompt("card", executor.sessionId(), "", title, "انجام شد", CardKind.TEXT, emptyList(), table = commitLabel(asked.label).takeIf { dest == Kind.COMMIT }), asked)
                  } else {
                    // Otherwise the request completes with a link card that carries the returned
                    // URL for the next step.
                    executor.complete(
                      Prompt("card", executor.sessionId(), "", title, "مرحله بعدی در صفحه‌ی امن BOX — بانک/درگاه", CardKind.LINK, emptyList(), url = url),
                      asked,
                    )
                  }
                }
                .onFailure { if (it !is CancellationException) executor.setError(showError(asked.kind, it)) }
            }
            // This runs after either branch, whether it succeeded or failed, so the button is
            // enabled again.
            executor.setBusy(false)
          }
        },
        enabled = !executor.busy && canSend,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
        modifier = Modifier.weight(1f).height(54.dp).testTag("browser-send"),
      ) {
        Icon(PresentIcon.Send, contentDescription = null, modifier = Modifier.size(11.dp))
        Spacer(Modifier.width(6.dp))
        // While busy, the label shows "..." and the button stays disabled through its enabled
        // flag.
        Text(if (executor.busy) "..." else actionLabel, fontWeight = FontWeight.Bold)
      }
      // The show-page button appears only when a callback is supplied. The two buttons split the
      // row evenly by weight.
      if (onShowPage != null) {
        Spacer(Modifier.width(8.dp))
        // Clearing the request makes the next composition take the offer branch at the top. The
        // abort is tried until it succeeds, at most 30 times, 100 ms apart, which is about three
        // seconds.
        OutlinedButton(
          onClick = {
            // Hide the card, then retry aborting the running flow before showing the page.
            executor.request = null
            scope.launch { run { repeat(30) { if (BrowserBridge.abort()) return@run; kotlinx.coroutines.delay(100) } }; onShowPage() }
          },
          shape = RoundedCornerShape(14.dp),
          border = BorderStroke(1.dp, colors.primary.copy(alpha = 0.5f)),
          modifier = Modifier.weight(1f).height(54.dp).testTag("browser-show-page"),
        ) {
          Icon(PresentIcon.Globe, contentDescription = null, modifier = Modifier.size(11.dp))
          Spacer(Modifier.width(6.dp))
          Text("دیدن صفحه", color = colors.primary, fontWeight = FontWeight.Bold)
        }
      }
    }
  }
}
