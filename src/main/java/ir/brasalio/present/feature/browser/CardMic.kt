package ir.brasalio.present.feature.browser

// Microphone mode for a card field kind; see [micFor].
internal enum class CardMic { SERVER, DEVICE, NONE }
