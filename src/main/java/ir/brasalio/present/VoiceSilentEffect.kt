/*
 * Finishes the recording when the capture detects silence while the composer is still listening.
 * Unlike the full-capture path, it posts no notice before transcribing.
 */
package ir.brasalio.present

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ir.brasalio.present.feature.chat.ChatComposerActions
import kotlinx.coroutines.CoroutineScope

internal suspend fun voiceSilentEffect(
    capture: VoiceCapture,
    composer: ChatComposerActions,
    transcribe: suspend (ByteArray) -> String,
    scope: CoroutineScope,
    notices: SnackbarHostState,
    voiceText: MutableState<String>,
    pager: PagerState,
    draft: MutableState<String>,
) {
    // Silence reported while not listening leads to no call at all.
    if (capture.silent && composer.listening) {
        finishVoice(composer, capture, transcribe, scope, notices, voiceText, pager, draft)
    }
}
