/*
 * Holds a chat agent's numeric id, its name and an icon string.
 */
package ir.brasalio.present.feature.chat

data class ChatAgent(val id: Long, val name: String, val icon: String)
