/*
 * The three sheet kinds that the shell's nullable sheet state can hold.
 */
package ir.brasalio.present

internal enum class ShellSheet { NewPanel, Attachment, Settings }
