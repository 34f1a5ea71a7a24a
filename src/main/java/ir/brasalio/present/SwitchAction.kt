/*
 * Three possible outcomes: no action, a request, or opening settings.
 */
package ir.brasalio.present

internal enum class SwitchAction { None, Request, OpenSettings }
