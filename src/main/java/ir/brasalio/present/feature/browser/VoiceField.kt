/*
 * Turns speech into a value for one form field. A microphone button checks or requests
 * RECORD_AUDIO on tap, then launches one coroutine that listens through the device recogniser or
 * through a CardListener and ends in a Confirm or Failed state. The composable owns the state, a
 * stop flag and the running Job. The helpers start and tap receive these as parameters and write
 * state back through a setState lambda, so all three work on the same remembered objects. A second
 * tap while Listening raises the stop flag and moves to Working, and the coroutine's result then
 * replaces that state, showing buttons that hand the text to onValue.
 */
package ir.brasalio.present.feature.browser

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.style.TextDirection
import androidx.core.content.ContextCompat
import ir.brasalio.present.core.designsystem.CircleIconButton
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Speak-to-fill control for one form card: a microphone button plus a
 * confirmation step. The heard text goes to [onValue] together with whether
 * it was accepted as-is or is to be corrected.
 *
 * A microphone appears exactly when [micFor] gives the field one and that
 * path is available:
 *
 * - [CardMic.SERVER] needs a [CardListener].
 * - [CardMic.DEVICE] needs [DeviceSpeech.language] to resolve.
 *
 * `RECORD_AUDIO` is requested on tap when it is not already granted. The
 * running request is kept as a [Job] and cancelled when the composable leaves
 * the composition.
 */
@Composable
fun VoiceField(
    kind: String,
    listener: CardListener?,
    onValue: (value: String, confirmed: Boolean) -> Unit,
) {
    // mic decides both whether a microphone is shown at all and which listening path start takes
    // later.
    val mic = micFor(kind)
    val context = LocalContext.current
    // Remembered without keys, so the same DeviceSpeech instance survives every recomposition of
    // this field.
    val device = remember { DeviceSpeech(context) }
    // null while resolving, or when no device recogniser language applies.
    val language by produceState<String?>(null, mic) {
        // produceState is keyed on mic, so this reruns when mic changes; for SERVER and NONE it
        // stays null, which matters only to the DEVICE check below.
        value = if (mic == CardMic.DEVICE) device.language() else null
    }
    // Each path has its own precondition for showing a microphone.
    val available = when (mic) {
        CardMic.SERVER -> listener != null
        CardMic.DEVICE -> language != null
        CardMic.NONE -> false
    }
    // Returning here before the remember calls means the state, flag and Job exist only while a
    // microphone is available; if availability is lost, the DisposableEffect below leaves
    // composition and cancels any running Job.
    if (!available) return

    var state by remember { mutableStateOf<VoiceState>(VoiceState.Idle) }
    // Kept as a MutableState, not a local, so the lambda given to listener.listen reads the value
    // a later tap writes.
    val stop = remember { mutableStateOf(false) }
    // Holds the running listen coroutine so onDispose can cancel it, and is cleared once a result
    // state arrives.
    val inFlight = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit so it registers once; cancelling on dispose stops a listen that would
    // otherwise call setState for a composable that is gone.
    DisposableEffect(Unit) { onDispose { inFlight.value?.cancel() } }

    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // A grant goes straight into listening, so a single tap plus the system dialog is
            // enough to start.
            start(device, scope, mic, listener, kind, language, stop, inFlight, { state = it })
        } else {
            // A denial only shows a message; the next tap checks the permission again and asks
            // again if it is still missing.
            state = VoiceState.Failed("برای گفتن، اجازه\u0654 میکروفون را بده.")
        }
    }

    LaunchedEffect(state) {
        // Confirm or Failed is only set after the coroutine has produced its result, so the Job
        // reference is no longer needed.
        if (state is VoiceState.Confirm || state is VoiceState.Failed) inFlight.value = null
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is disabled while Working, and tap also ignores Working, so a second stop
            // cannot be sent while the result is pending.
            CircleIconButton(
                icon = PresentIcon.Mic,
                contentDescription = if (state == VoiceState.Listening) "پایان گفتن" else "گفتن با صدا",
                onClick = {
                    tap(device, listener, stop, inFlight, scope, mic, kind, language, state, { state = it }, ask, context)
                },
                modifier = Modifier.testTag("browser-card-mic-$kind"),
                pulsing = state == VoiceState.Listening,
                enabled = state != VoiceState.Working,
            )
            Text(
                when (state) {
                    VoiceState.Listening ->
                        if (language == "en-US") "بگو؛ رقم‌ها را انگلیسی بخوان. برای پایان دوباره بزن."
                        else "بگو؛ برای پایان دوباره بزن."
                    VoiceState.Working -> "دارم می‌فهمم…"
                    else -> if (mic == CardMic.DEVICE) {
                        "یا بگو (فقط روی همین گوشی شنیده می‌شود)"
                    } else {
                        "یا بگو"
                    }
                },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The note about server transcription appears only on the SERVER path, and only after the
        // first tap has moved the state away from Idle.
        if (mic == CardMic.SERVER && state != VoiceState.Idle) {
            Text(
                "صدا فقط برای تبدیل به متن به سرور Cupi می‌رود و نگه داشته نمی‌شود؛ متن فقط به همین کارت برمی‌گردد.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        when (val current = state) {
            is VoiceState.Failed -> Text(
                current.message,
                style = MaterialTheme.typography.labelMedium,
                color = PresentTokens.bad,
                modifier = Modifier.padding(top = 6.dp),
            )
            is VoiceState.Confirm -> {
                // Every kind except "username" is forced left-to-right; a username follows the
                // direction of its own text, so right-to-left input stays right-to-left.
                val latin = kind != "username"
                Text(
                    current.heard.value,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontSize = 26.sp,
                        textDirection = if (latin) TextDirection.Ltr else TextDirection.Content,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .testTag("browser-card-heard-$kind"),
                )
                // The problem text is shown only when heard reported one; its presence also
                // disables the accept button below.
                current.heard.problem?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelMedium,
                        color = PresentTokens.bad,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A reported problem disables accepting; it has to be corrected by hand.
                    PrimaryButton(
                        text = "درسته",
                        onClick = { onValue(current.heard.value, true); state = VoiceState.Idle },
                        modifier = Modifier.weight(1f).testTag("browser-card-heard-ok-$kind"),
                        enabled = current.heard.problem == null,
                    )
                    // Correcting is always enabled: it passes the heard text with confirmed =
                    // false, even when a problem blocks accepting.
                    SecondaryButton(
                        text = "اصلاح",
                        onClick = { onValue(current.heard.value, false); state = VoiceState.Idle },
                        modifier = Modifier.weight(1f).testTag("browser-card-heard-edit-$kind"),
                    )
                }
            }
            else -> Unit
        }
    }
}

private fun start(
    device: DeviceSpeech,
    scope: CoroutineScope,
    mic: CardMic,
    listener: CardListener?,
    kind: String,
    language: String?,
    stop: MutableState<Boolean>,
    inFlight: MutableState<Job?>,
    setState: (VoiceState) -> Unit,
) {
    // The flag is reset before the new coroutine starts, so a stop left over from an earlier
    // session cannot end this one at once.
    stop.value = false
    // Listening is set before launching, so the UI switches to the stop label and pulse before any
    // audio is captured.
    setState(VoiceState.Listening)
    inFlight.value = scope.launch {
        val next = try {
            val raw = when {
                // The device recogniser is used only on API 31 (S) and above; any other case goes
                // through the listener. checkNotNull(language) relies on the availability check,
                // which required a language for DEVICE.
                mic == CardMic.DEVICE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    device.listen(checkNotNull(language))
                else -> checkNotNull(listener).listen { stop.value }
            }
            // heard(kind, raw) turns the raw text into the value and the optional problem that the
            // confirmation step shows.
            VoiceState.Confirm(heard(kind, raw))
        } catch (unexpected: CancellationException) {
            // Rethrown so that cancellation from onDispose ends the coroutine rather than being
            // caught below as a generic error and shown as Failed.
            throw unexpected
        } catch (refused: VoiceFailure) {
            // A VoiceFailure's own message is shown as is; a null message gives an empty error
            // line.
            VoiceState.Failed(refused.message ?: "")
        } catch (unexpected: Exception) {
            // Any other error becomes a generic, retryable message.
            VoiceState.Failed("تبدیل گفتار به متن نشد. دوباره امتحان کن یا با دست بنویس.")
        }
        // A single setState after the try means exactly one result state replaces Listening or
        // Working.
        setState(next)
    }
}

private fun tap(
    device: DeviceSpeech,
    listener: CardListener?,
    stop: MutableState<Boolean>,
    inFlight: MutableState<Job?>,
    scope: CoroutineScope,
    mic: CardMic,
    kind: String,
    language: String?,
    state: VoiceState,
    setState: (VoiceState) -> Unit,
    ask: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
) {
    // state is the value read at the last composition, so the decision follows what the button
    // currently shows.
    when (state) {
        VoiceState.Listening -> {
            // Listening ends on request; while working, a tap does nothing.
            stop.value = true
            // Both stop signals are sent because either path may be running: device.stop ends the
            // recogniser, and the flag is read by the listener's stop lambda.
            device.stop()
            // Working holds until the listen coroutine returns, and its setState then moves to
            // Confirm or Failed.
            setState(VoiceState.Working)
        }
        VoiceState.Working -> Unit
        else -> {
            // The microphone permission is asked for only on a tap without it.
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            when (granted) {
                true -> start(device, scope, mic, listener, kind, language, stop, inFlight, setState)
                // The answer arrives in the launcher callback in VoiceField, which either starts
                // listening or sets Failed.
                false -> ask.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
}
