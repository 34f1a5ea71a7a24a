/*
 * Records 16 kHz mono 16-bit microphone audio into a VoiceCapture, wraps raw PCM in a WAV header,
 * and turns voice errors into user-facing text with an error code. Both entry points run the same
 * record loop on the IO dispatcher: recordForCard runs it once until a caller-supplied stop
 * predicate fires, while rememberVoiceCapture ties it to the active flag and the microphone
 * permission. The loop and its callers talk only through the capture's fields (granted, level,
 * unavailable, full, silent), which the loop reads to decide when to end and the UI reads to show
 * state.
 */
package ir.brasalio.present

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.core.content.ContextCompat
import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.ErrorCodes
import ir.brasalio.present.feature.chat.ADAPTIVE_VOICE_THRESHOLD_ENABLED
import ir.brasalio.present.feature.chat.ChatSignInRequired
import ir.brasalio.present.feature.chat.SilenceDetector
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

private const val RATE = 16_000
/**
 * 16 samples per millisecond times 300 ms times 2 bytes per sample gives 9600 bytes.
 */
private const val MIN_PCM = RATE / 1000 * 300 * 2
const val VOICE_MAX_SECONDS = 30
/**
 * 16000 samples times 30 seconds times 2 bytes gives 960000 bytes.
 */
private const val MAX_PCM = RATE * VOICE_MAX_SECONDS * 2

/**
 * One recording: its PCM so far and the flags that the record loop and the UI share. The loop
 * appends on the IO dispatcher while the UI reads the flags and takes the result.
 */
class VoiceCapture {
    /** Ends the turn once the talker has stopped; fed by the record loop. */
    val silence = SilenceDetector(adaptiveThresholdEnabled = ADAPTIVE_VOICE_THRESHOLD_ENABLED)
    var granted by mutableStateOf(false)
    /** The meter level, 0 to 1; null while nothing is recorded. */
    var level by mutableStateOf<Float?>(null)
    var unavailable by mutableStateOf(false)
    var silent by mutableStateOf(false)
    /** [VOICE_MAX_SECONDS] of audio are held; the loop stops. */
    var full by mutableStateOf(false)
        private set
    private val pcm = ByteArrayOutputStream()

    /** Adds [count] samples of [block] as 16-bit little-endian PCM, up to the 30-second cap. */
    @Synchronized
    fun append(block: ShortArray, count: Int) {
        for (n in 0 until count) {
            if (pcm.size() >= MAX_PCM) break
            val sample = block[n].toInt()
            pcm.write(sample and 0xFF)
            pcm.write(sample shr 8 and 0xFF)
        }
        if (pcm.size() >= MAX_PCM) full = true
    }

    /** The recording as WAV, or null when it is shorter than 300 ms; the capture is emptied. */
    @Synchronized
    fun take(): ByteArray? {
        val bytes = pcm.toByteArray()
        pcm.reset()
        return if (bytes.size >= MIN_PCM) wav(bytes) else null
    }

    /** Empties the capture and clears its end flags for a new turn; [granted] stays. */
    @Synchronized
    fun reset() {
        pcm.reset()
        unavailable = false
        silent = false
        full = false
        silence.reset()
    }
}

/** The activity that [context] wraps, or null. */
internal fun activity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
private fun micConsentYesLabel() = Text("اجازه می\u200cدهم")

@Composable
private fun micConsentNoLabel() = Text("الان نه")

@Composable
private fun consentTitle() = Text(AppPermission.Microphone.title)

@Composable
private fun consentText() = Text(AppPermission.Microphone.why)

/**
 * Records on the IO dispatcher until [stop] returns true or capture ends on
 * its own, and returns what was captured.
 */
suspend fun recordForCard(stop: () -> Boolean): ByteArray? = withContext(Dispatchers.IO) {
    // A fresh capture is used for each call, so nothing carries over between recordings.
    val capture = VoiceCapture()
    record(capture, stop)
    capture.take()
}

/**
 * Remembers a [VoiceCapture] that records the microphone while [active] and
 * the microphone permission is granted. Consent is asked before the
 * permission request; [onDecline] runs when the user declines.
 */
@Composable
fun rememberVoiceCapture(active: Boolean, onDecline: () -> Unit = {}): VoiceCapture {
    val context = LocalContext.current
    val capture = remember { VoiceCapture() }
    var consent by remember { mutableStateOf(false) }
    // Setting granted here changes a key of the recording effect below, so a grant starts
    // recording without any other step.
    val asker = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        capture.granted = granted
        if (!granted) {
            // Only a permanent denial needs Settings.
            val permanent = activity(context)?.let {
                !it.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
            } == true
            if (permanent) openSettings(context, AppPermission.Microphone)
            onDecline()
        }
    }
    // Declining is not terminal: the consent dialog returns the next time
    // capture becomes active.

    LaunchedEffect(active) {
        if (!active) {
            consent = false
            return@LaunchedEffect
        }
        // The permission is checked again on every activation, so a grant made in Settings in the
        // meantime is picked up.
        capture.granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (capture.granted) return@LaunchedEffect
        // Consent is asked only once voice capture is active.
        consent = true
    }

    // Checking active as well hides the dialog at once when capture goes inactive, before the
    // effect clears consent.
    if (consent && active) {
        AlertDialog(
            onDismissRequest = { consent = false; onDecline() },
            confirmButton = {
                TextButton(
                    onClick = {
                        consent = false
                        asker.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    modifier = Modifier.testTag("mic-consent-yes"),
                ) { micConsentYesLabel() }
            },
            dismissButton = {
                TextButton(onClick = { consent = false; onDecline() }) {
                    micConsentNoLabel()
                }
            },
            title = { consentTitle() },
            text = { consentText() },
        )
    }

    // The effect restarts when active or granted changes, which cancels any running loop; while
    // active and granted it stays suspended inside record until cancelled.
    LaunchedEffect(active, capture.granted) {
        capture.level = null
        if (active) capture.reset()
        if (active && capture.granted) withContext(Dispatchers.IO) { record(capture) }
    }
    return capture
}

private suspend fun record(
    capture: VoiceCapture,
    stop: () -> Boolean = { false },
) {
    // A negative error from getMinBufferSize is also lifted to 2048 bytes, which gives 1024
    // samples per read, about 64 ms.
    val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(2048)
    // A constructor that throws or leaves the recorder uninitialized both count as no microphone.
    val recorder = runCatching { AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size) }.getOrNull()
        ?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
    if (recorder == null) {
        capture.unavailable = true
        return
    }
    val block = ShortArray(size / 2)
    // Peak per ~250 ms window, logged when capture ends.
    var windowPeak = 0f
    var windowMs = 0L
    val trace = StringBuilder()
    try {
        try {
            recorder.startRecording()
        } catch (e: RuntimeException) {
            capture.unavailable = true
            return
        }
        // The loop ends on cancellation, a full buffer, detected silence or the stop predicate,
        // whichever comes first.
        while (currentCoroutineContext().isActive && !capture.full && !capture.silent && !stop()) {
            val read = try {
                recorder.read(block, 0, block.size)
            } catch (e: RuntimeException) {
                capture.unavailable = true
                return
            }
            when {
                // A negative read is an error code from AudioRecord, so capture ends as
                // unavailable.
                read < 0 -> {
                    capture.unavailable = true
                    return
                }

                read == 0 -> {
                    continue
                }
            }
            // Samples are stored before the silence check, so the block that trips silence is
            // still kept.
            capture.append(block, read)
            var power = 0.0
            for (n in 0 until read) {
                val sample = block[n] / 32768.0
                power += sample * sample
            }
            // RMS of samples scaled to the range -1 to 1; a steady sample of 3277 gives about 0.1,
            // shown as a meter level of 0.5, and a level of 0.2 or more fills the meter at 1.
            val level = sqrt(power / read).toFloat()
            capture.level = min(1f, level * 5)
            // Duration uses integer division: 1024 samples give 64 ms.
            if (capture.silence.feed(level, read * 1000L / RATE)) {
                capture.silent = true
            }
            windowPeak = max(windowPeak, level)
            windowMs += read * 1000L / RATE
            // With 64 ms blocks a window closes after four reads, at 256 ms.
            if (windowMs >= 250) {
                trace.append("%.3f ".format(Locale.ROOT, windowPeak))
                windowPeak = 0f
                windowMs = 0
            }
        }
    } finally {
        // The finally also runs for the early returns inside try, so a recorder that started is
        // always stopped and released.
        if (trace.isNotEmpty()) Log.i("PresentVoice", "rms/250ms silent=${capture.silent} full=${capture.full}: $trace")
        // stop can throw when recording never started, so its failure is ignored and release still
        // runs.
        runCatching { recorder.stop() }
        recorder.release()
    }
}

/**
 * Builds a 44-byte RIFF/WAVE header for mono 16-bit PCM at RATE; 9600 bytes of PCM give a
 * 9644-byte array with 9636 in the RIFF size field.
 */
fun wav(pcm: ByteArray): ByteArray {
    val bytes = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    bytes.put("RIFF".toByteArray())
    bytes.putInt(36 + pcm.size)
    bytes.put("WAVE".toByteArray())
    bytes.put("fmt ".toByteArray())
    // fmt chunk of 16 bytes: format 1 (PCM), 1 channel, the sample rate, 32000 bytes per second,
    // 2-byte frames and 16 bits per sample.
    bytes.putInt(16)
    bytes.putShort(1)
    bytes.putShort(1)
    bytes.putInt(RATE)
    bytes.putInt(RATE * 2)
    bytes.putShort(2)
    bytes.putShort(16)
    bytes.put("data".toByteArray())
    bytes.putInt(pcm.size)
    bytes.put(pcm)
    return bytes.array()
}

/** User-facing message for a voice error, tagged with its error code. */
fun voiceError(error: Throwable): String {
    val persian = voiceText(error)
    val code =
        when {
            // Sign-in errors get the fixed code 601; every other error gets its code from
            // ErrorCodes.
            error is ChatSignInRequired -> 601
            else -> ErrorCodes.forException(error)
        }
    return ErrorCodes.withCode(persian, code)
}

private fun voiceText(error: Throwable): String =
    when {
        // Branches are tried in order, so an error matching more than one type gets the first
        // text.
        error is ChatSignInRequired -> "برای ادامه باید دوباره وارد بشی."

        error is ApiFailure -> {
            // Unknown API codes fall through to the generic service message.
            when (error.code) {
                "ASSISTANT_NO_SPEECH" -> "چیزی نشنیدم. یه بار دیگه بگو؟"
                "AUDIO_TOO_LARGE", "AUDIO_TOO_LONG" -> "صدای ضبط\u200cشده خیلی طولانیه؛ حداکثر 30 ثانیه حرف بزن."
                "SPEECH_RATE_LIMITED" -> "این چند دقیقه زیاد با صدا حرف زدی. یه کم صبر کن و دوباره امتحان کن."
                "AUDIO_UNSUPPORTED_MEDIA" -> "صدا درست ضبط نشد. دوباره امتحان کن."
                else -> "الان نتونستم به سرویس صدا وصل شم. چند لحظه دیگه دوباره امتحان کن."
            }
        }

        error is IOException -> "به اینترنت وصل نیستی یا سرور در دسترس نیست. دوباره امتحان کن."

        else -> "یه مشکلی پیش اومد. دوباره امتحان کن."
    }
