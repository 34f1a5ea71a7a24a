/*
 * Wraps finishVoice in a no-argument callback that captures every dependency. UI handlers can then
 * end a recording without holding the composer, capture, transcriber or shared state themselves.
 */
package ir.brasalio.present

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ir.brasalio.present.feature.chat.ChatComposerActions
import kotlinx.coroutines.CoroutineScope

internal fun finishVoiceAction(
    composer: ChatComposerActions,
    capture: VoiceCapture,
    transcribe: suspend (ByteArray) -> String,
    scope: CoroutineScope,
    notices: SnackbarHostState,
    voiceText: MutableState<String>,
    pager: PagerState,
    draft: MutableState<String>,
): () -> Unit =
    { finishVoice(composer, capture, transcribe, scope, notices, voiceText, pager, draft) }
