package ir.brasalio.present.feature.chat

import java.io.IOException

/**
 * An agent stream that failed or closed early.
 */
class ChatStreamInterrupted(cause: Throwable? = null) : IOException(cause)
