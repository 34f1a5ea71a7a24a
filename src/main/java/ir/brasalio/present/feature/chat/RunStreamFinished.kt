/*
 * Declares an internal RuntimeException with no fields, thrown to leave a run's event stream once
 * a terminal event arrives.
 */
package ir.brasalio.present.feature.chat

internal class RunStreamFinished : RuntimeException()
