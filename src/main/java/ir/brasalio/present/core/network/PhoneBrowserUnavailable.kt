/*
 * An exception that carries a message and an integer code.
 */
package ir.brasalio.present.core.network

class PhoneBrowserUnavailable(message: String, val code: Int) : Exception(message)
