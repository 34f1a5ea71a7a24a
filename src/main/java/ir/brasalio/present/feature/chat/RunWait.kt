/*
 * Lists the wait stages that runWait and waitLabel map between.
 */
package ir.brasalio.present.feature.chat

enum class RunWait { Thinking, Site, You }
