/*
 * Holds a chat run's id, browser flag and optional recovery values.
 */
package ir.brasalio.present.feature.chat

import java.util.UUID

data class ActiveChatRun(
    val id: Long,
    val browser: Boolean,
    val recoveryCursor: Long? = null,
    val recoveryPending: UUID? = null,
)
