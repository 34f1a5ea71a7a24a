/*
 * Exception that carries an HTTP status, plus an optional server error code and message.
 */
package ir.brasalio.present.core.network

import java.io.IOException

class ApiFailure(
    val status: Int,
    val code: String?,
    val userMessage: String?,
) : IOException()
