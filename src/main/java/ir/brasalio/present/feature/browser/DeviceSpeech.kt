/*
 * Finds which dictation language the phone can recognise fully on the device and runs one-shot
 * on-device dictation, turning recogniser callbacks into suspending calls. language() probes
 * installed languages with a throwaway recogniser. listen() makes a fresh recogniser per call,
 * exposes it through a field so stop() can end the utterance early, and destroys it on result,
 * error or cancellation.
 */
package ir.brasalio.present.feature.browser

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Offline dictation via the device's on-device speech recogniser.
 */
class DeviceSpeech(private val context: Context) {

    /**
     * The engine of the listen() call in progress, or null between calls; only stop() reads it.
     */
    private var recognizer: SpeechRecognizer? = null

    /** BCP-47 language for this device's dictation, or null when unavailable. */
    suspend fun language(): String? {
        // On-device recognition needs API 31, so older devices and devices without an offline
        // engine get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        ) return null
        // Before API 33 the installed languages cannot be queried; assume Farsi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "fa-IR"
        // A failed query gives null, the same as an installed list in which no preferred tag
        // matches.
        val installed = runCatching { installed() }.getOrNull() ?: return null
        // Farsi is preferred over English and any match collapses to one of two tags, e.g.
        // installed ["en-US", "FA"] misses fa-IR, matches "fa" ignoring case and returns fa-IR,
        // while ["de-DE"] returns null.
        return listOf("fa-IR", "fa", "en-US", "en")
            .firstOrNull { want -> installed.any { it.equals(want, ignoreCase = true) } }
            ?.let { if (it.startsWith("fa")) "fa-IR" else "en-US" }
    }

    /** The locales this device can dictate with **fully offline**. */
    private suspend fun installed(): List<String> = suspendCancellableCoroutine { done ->
        val probe = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        // Callbacks run on the main thread.
        val main = Executor { ContextCompat.getMainExecutor(context).execute(it) }
        // Any error reports no installed languages.
        probe.checkRecognitionSupport(
            intent("fa-IR"),
            main,
            object : RecognitionSupportCallback {
                // Both outcomes destroy the probe before resuming, so the throwaway recogniser
                // does not outlive the query.
                override fun onSupportResult(support: RecognitionSupport) {
                    probe.destroy(); done.resume(support.installedOnDeviceLanguages)
                }
                override fun onError(error: Int) { probe.destroy(); done.resume(emptyList()) }
            },
        )
        // On cancellation the probe is destroyed on the main thread, where recogniser calls
        // belong.
        done.invokeOnCancellation { ContextCompat.getMainExecutor(context).execute { probe.destroy() } }
    }

    /**
     * Free-form model, offline preferred, one best hypothesis; shared by the support probe and
     * listen().
     */
    private fun intent(language: String): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

    /** Listen once and return the best transcript, or "" when nothing was heard.
     * Cancelling the coroutine cancels recognition and releases the engine. */
    suspend fun listen(language: String): String = suspendCancellableCoroutine { done ->
        val one = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        recognizer = one
        // Clears the field and frees the engine; called on result, error and cancellation.
        fun end() { recognizer = null; one.destroy() }

        one.setRecognitionListener(
            object : RecognitionListener {
                override fun onResults(results: Bundle) {
                    // A missing or empty result list gives "", the nothing-heard value listen()
                    // promises.
                    val heard = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull().orEmpty()
                    end()
                    // The active check stops a result that arrives after cancellation from
                    // resuming a finished continuation.
                    if (done.isActive) done.resume(heard)
                }
                override fun onError(error: Int) {
                    end()
                    if (!done.isActive) return
                    // Error codes fall into no speech, language unavailable, missing permission
                    // and anything else, each with its own message carried by VoiceFailure.
                    val reason = when (error) {
                        SpeechRecognizer.ERROR_NO_MATCH,
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                        -> "چیزی نشنیدم. دوباره بگو."
                        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
                        -> "تشخیص گفتار روی گوشی این زبان را ندارد؛ کد را با دست بنویس."
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                            "برای گفتن کد، اجازه\u0654 میکروفون لازم است."
                        else -> "تشخیص گفتار روی گوشی نشد؛ کد را با دست بنویس."
                    }
                    done.resumeWithException(VoiceFailure(reason))
                }
                // Progress callbacks are ignored; only onResults or onError settles the call.
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            },
        )
        one.startListening(intent(language))
        // Cancelling drops any pending result via cancel() and then frees the engine, both on the
        // main thread.
        done.invokeOnCancellation {
            ContextCompat.getMainExecutor(context).execute {
                one.cancel()
                end()
            }
        }
    }

    /**
     * Asks the listening engine to finish the utterance so onResults delivers what was heard; does
     * nothing between calls.
     */
    fun stop() { recognizer?.stopListening() }
}
