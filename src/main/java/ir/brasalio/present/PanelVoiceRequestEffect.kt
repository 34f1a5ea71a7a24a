/*
 * Each call reads the counter's current value once, so a count of zero leaves the composer
 * untouched.
 */
package ir.brasalio.present

import androidx.compose.runtime.MutableIntState
import ir.brasalio.present.feature.chat.ChatComposerActions

/**
 * Starts listening once at least one panel voice request has been counted.
 */
internal suspend fun panelVoiceRequestEffect(
    composer: ChatComposerActions,
    panelVoiceRequest: MutableIntState,
) {
    if (panelVoiceRequest.intValue > 0) composer.listen()
}
