package ir.brasalio.present.feature.chat

import java.io.IOException

/** Signals that a chat action requires a signed-in account. */
class ChatSignInRequired : IOException()
