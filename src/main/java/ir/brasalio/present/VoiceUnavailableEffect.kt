/*
 * Finishes the recording through the shared finishVoice path when the capture reports it is
 * unavailable. The voice text, pager and draft state are handed over exactly as on a normal
 * finish.
 */
package ir.brasalio.present

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ir.brasalio.present.feature.chat.ChatComposerActions
import kotlinx.coroutines.CoroutineScope

internal suspend fun voiceUnavailableEffect(
    capture: VoiceCapture,
    composer: ChatComposerActions,
    transcribe: suspend (ByteArray) -> String,
    scope: CoroutineScope,
    notices: SnackbarHostState,
    voiceText: MutableState<String>,
    pager: PagerState,
    draft: MutableState<String>,
) {
    // An unavailable flag is ignored when the composer is not listening.
    if (capture.unavailable && composer.listening) {
        finishVoice(composer, capture, transcribe, scope, notices, voiceText, pager, draft)
    }
}
