/*
 * Adapts a speech-to-text function to the card listener interface, pairing it with recordForCard.
 */
package ir.brasalio.present

import ir.brasalio.present.feature.browser.CardListener

// Записывает голос для карты до сигнала `stop` и распознаёт его через `speech`;
// при отсутствии записи или текста возвращает пустую строку.
internal class CardSpeechListener(
    private val speech: suspend (bytes: ByteArray) -> String?,
) : CardListener {
    override suspend fun listen(stop: () -> Boolean): String {
        // Recognition is skipped entirely when recordForCard returns null.
        val bytes = recordForCard(stop) ?: return ""
        // A null transcript also becomes an empty string, so callers never receive null.
        return speech(bytes) ?: ""
    }
}
