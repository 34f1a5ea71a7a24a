/*
 * Binds cancelVoice into a parameterless callback over the given composer, capture and voice text.
 */
package ir.brasalio.present

import androidx.compose.runtime.MutableState
import ir.brasalio.present.feature.chat.ChatComposerActions

/**
 * Each invocation calls cancelVoice again with the captured arguments.
 */
internal fun cancelVoiceAction(
    composer: ChatComposerActions,
    capture: VoiceCapture,
    voiceText: MutableState<String>,
): () -> Unit =
    { cancelVoice(composer, capture, voiceText) }
