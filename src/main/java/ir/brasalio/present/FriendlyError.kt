/*
 * What a failed call tells the user: sign in first, the server's own words, or the connection; with
 * its error code.
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.ApiFailure
import ir.brasalio.present.core.network.ErrorCodes

internal fun friendlyError(error: Throwable): String = ErrorCodes.withCode(
    when (error) {
        is NotifyBackground.NotSignedIn -> "اول وارد حساب Cupi شو."
        is ApiFailure -> error.userMessage?.takeIf { it.isNotBlank() } ?: "کار انجام نشد؛ دوباره امتحان کن."
        else -> "به سرور وصل نشد؛ اینترنت را ببین و دوباره امتحان کن."
    },
    ErrorCodes.forException(error),
)
