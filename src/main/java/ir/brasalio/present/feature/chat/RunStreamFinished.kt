/*
 * Declares a private RuntimeException with no fields, visible only in this file.
 */
package ir.brasalio.present.feature.chat

internal class RunStreamFinished : RuntimeException()
