/*
 * The small pieces the browser cards and panels use: labels and hints for a card's step, the
 * consent line and the list of filled fields, the save-and-submit chain of a payment card with the
 * card wallet, the SMS code offered to a code field, the success sound, the preview's touch
 * forwarding and giving the page back from the preview.
 */
package ir.brasalio.present.feature.browser

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.feature.browser.BrowserRequest.Kind

/** The commit a confirmation card asks for, named by its button. */
internal fun commitLabel(label: String): String = label.trim().let { if (it.isEmpty()) "این کار" else "«$it»" }

/** The sign-in card's button for the step the form is at. */
internal fun signinButton(step: SigninStep): String = when (step) {
    SigninStep.Number -> "ارسال کد"
    SigninStep.Code -> "تأیید کد"
    SigninStep.Other -> "ورود"
}

/** The hint for the next step of a sign-in, by the step's name; "" for a name it doesn't know. */
internal fun wizardStepHint(site: String, step: String): String =
    SigninStep.entries.firstOrNull { it.name == step }?.let { signinHint(it, site) }.orEmpty()

/** What the user reads when handing a card's values to the page failed. */
internal fun showError(kind: Kind, error: Throwable): String {
    val what = when (kind) {
        Kind.COMMIT -> "تأیید"
        Kind.SIGNIN -> "ورود"
        Kind.PAY -> "پرداخت"
    }
    return when (error.message) {
        "stale_ref" -> "$what انجام نشد: صفحه عوض شده است؛ دوباره امتحان کنید."
        "not_allowed" -> "$what انجام نشد: این صفحه اجازه نداد."
        else -> "$what انجام نشد؛ دوباره امتحان کنید."
    }
}

/** The card's error while it is the executor's request, else null. */
internal fun signinError(asked: BrowserRequest, executor: BrowserRelayExecutor): String? =
    executor.cardError.takeIf { it.isNotEmpty() && executor.request == asked }

/** A line saying where the values go, and a warning when the page is no longer on the card's site. */
@Composable
internal fun ConsentRow(asked: BrowserRequest, executor: BrowserRelayExecutor, listener: CardListener?) {
    val site = siteName(asked.host)
    val text = when (asked.kind) {
        Kind.COMMIT -> "با تأیید، Cupi فقط ${commitLabel(asked.label)} را در $site انجام می‌دهد."
        else -> "🔒 آنچه می‌فرستید فقط روی همین گوشی در صفحهٔ $site نوشته می‌شود."
    }
    Text(text, modifier = Modifier.padding(top = 6.dp).testTag("browser-consent"), style = MaterialTheme.typography.labelSmall)
    val now = executor.pageHost
    if (now.isNotEmpty() && asked.host.isNotEmpty() && now != asked.host) {
        Text("صفحه الان روی $now است، نه ${asked.host}.", color = PresentTokens.bad, style = MaterialTheme.typography.labelSmall)
    }
}

/** The fields that have a value, each with only its last characters shown. */
@Composable
internal fun CoveredFields(values: SnapshotStateMap<String, String>) {
    val filled = values.filterValues { it.isNotBlank() }
    if (filled.isEmpty()) return
    Text(
        filled.values.joinToString("  ") { v -> "•".repeat((v.length - 4).coerceIn(0, 8)) + v.takeLast(4) },
        modifier = Modifier.padding(top = 4.dp).testTag("browser-covered"),
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * A payment card's chain behind the fingerprint: with [useSaved] the saved card is opened and its
 * values fill the card; otherwise the typed card is sealed in the wallet. Then the values go to the
 * page. [busy] is cleared at the end, [hint] says what went wrong.
 */
internal suspend fun browserCardSaveAndSubmit(
    executor: BrowserRelayExecutor,
    context: Context,
    values: SnapshotStateMap<String, String>,
    useSaved: MutableState<Boolean>,
    hint: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val asked = executor.request ?: return
        val wallet = executor.wallet ?: run { hint.value = "کیف کارت روی این گوشی در دسترس نیست."; return }
        if (useSaved.value) {
            val cipher = wallet.decrypter()?.let { biometricUnlock(context, it, "پرداخت با کارت ذخیره‌شده", asked.host) }
            val card = cipher?.let { wallet.open(it) }
            if (card == null) {
                executor.savedCard = wallet.facts()
                hint.value = "کارت ذخیره‌شده باز نشد؛ کارت را وارد کنید."
                if (executor.savedCard == null) useSaved.value = false
                return
            }
            values.putAll(walletValues(card, asked.fields))
        } else {
            val card = cardFrom(values, asked.fields) ?: run { hint.value = "شماره کارت، تاریخ یا CVV2 درست نیست."; return }
            val cipher = wallet.encrypter()?.let { biometricUnlock(context, it, "ذخیرهٔ کارت روی همین گوشی", "••••" + card.number.takeLast(4)) }
            if (cipher != null) {
                wallet.save(cipher, card)
                executor.savedCard = wallet.facts()
            }
        }
        if (executor.submitCard(values.toMap())) values.clear() else hint.value = "همهٔ خانه‌ها را پر کنید."
    } finally {
        busy.value = false
    }
}

/** The code in an SMS: its first run of 4 to 8 digits, in any script. */
internal fun smsCode(message: String): String? =
    Regex("(?<![0-9])[0-9]{4,8}(?![0-9])").find(asciiDigits(message))?.value

/**
 * While [enabled], asks the phone (SMS User Consent) to offer the next SMS code; a code the user
 * lets through goes to [onCode]. Nothing is read without the user's yes in the system sheet.
 */
@Composable
internal fun SmsCodeConsent(enabled: Boolean, onCode: (String) -> Unit) {
    val context = LocalContext.current
    val deliver = rememberUpdatedState(onCode)
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)?.let(::smsCode)?.let { deliver.value(it) }
    }
    DisposableEffect(enabled) {
        if (!enabled) return@DisposableEffect onDispose {}
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                val extras = intent.extras ?: return
                @Suppress("DEPRECATION")
                val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                if (status.statusCode != CommonStatusCodes.SUCCESS) return
                @Suppress("DEPRECATION")
                val ask = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT) ?: return
                // Only Play services' own consent sheet is opened.
                if (ask.resolveActivity(context.packageManager)?.packageName != "com.google.android.gms") return
                runCatching { consent.launch(ask) }
            }
        }
        val started = runCatching { SmsRetriever.getClient(context).startSmsUserConsent(null) }.isSuccess
        if (started) {
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null,
                ContextCompat.RECEIVER_EXPORTED,
            )
        }
        onDispose { if (started) runCatching { context.unregisterReceiver(receiver) } }
    }
}

enum class Sound { Success }

/** Short sounds the cards play. */
object SoundEngine {
    fun play(sound: Sound) {
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
            when (sound) {
                Sound.Success -> tone.startTone(ToneGenerator.TONE_PROP_ACK, 150)
            }
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ tone.release() }, 300)
        }
    }
}

/**
 * While the agent drives, touches on the preview never reach the page: a drag scrolls the page by
 * the drag over [zoom], everything else is consumed.
 */
internal suspend fun AwaitPointerEventScope.forwardPointerEvents(executor: BrowserRelayExecutor, zoom: Float) {
    while (true) {
        for (change in awaitPointerEvent().changes) {
            val dy = change.position.y - change.previousPosition.y
            if (change.pressed && change.previousPressed && dy != 0f) executor.browser.scrollBy(0, (-dy / zoom).toInt())
            change.consume()
        }
    }
}

/** Gives the page back to the agent from the preview, as the panel's button does. */
internal suspend fun resumeControl(executor: BrowserRelayExecutor) {
    executor.stop("کاربر کنترل رو به Cupi داد")
    executor.needsResume = false
    executor.requestClaim { statusFlow ->
        executor.statusFlow = statusFlow
        executor.task = "صفحه باز است"
    }
}

/** The delivery kinds priced side by side with [key]. */
internal fun boxFamily(key: String): List<String> =
    listOf(
        listOf("bike-without-box", "bike"), listOf("car", "carbox"), listOf("van", "van-heavy", "truck"),
        listOf("BIKE_DELIVERY", "BOX_BIKE_DELIVERY"), listOf("DELIVERY"),
    ).firstOrNull { key in it } ?: listOfNotNull(key.takeIf { it.isNotEmpty() })

/** What can be shown of the saved card before it is unlocked. */
data class WalletFacts(val bank: String, val last4: String)

/** Where a voice field stands. */
internal sealed interface VoiceState {
    data object Idle : VoiceState
    data object Listening : VoiceState
    data object Working : VoiceState
    data class Confirm(val heard: Heard) : VoiceState
    data class Failed(val message: String) : VoiceState
}

/** Speech that could not be turned into a value, with the words to show. */
internal class VoiceFailure(message: String) : Exception(message)
