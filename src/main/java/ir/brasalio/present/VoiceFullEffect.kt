/*
 * Ends an active recording when the capture reports it is full. It first posts a notice about the
 * 30-second cap, then hands off to the same finishVoice path that the other voice effects use.
 */
package ir.brasalio.present

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ir.brasalio.present.feature.chat.ChatComposerActions
import kotlinx.coroutines.CoroutineScope

internal suspend fun voiceFullEffect(
    capture: VoiceCapture,
    composer: ChatComposerActions,
    scope: CoroutineScope,
    notices: SnackbarHostState,
    transcribe: suspend (ByteArray) -> String,
    voiceText: MutableState<String>,
    pager: PagerState,
    draft: MutableState<String>,
) {
    // Both flags must hold, so a full capture after listening has stopped triggers nothing.
    if (capture.full && composer.listening) {
        showNotice(scope, notices, "به سقف 30 ثانیه رسیدی؛ همین رو تبدیل به متن می\u200cکنم.")
        finishVoice(composer, capture, transcribe, scope, notices, voiceText, pager, draft)
    }
}
