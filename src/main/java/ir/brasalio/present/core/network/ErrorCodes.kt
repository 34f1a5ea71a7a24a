/*
 * Turns HTTP statuses, exceptions and server error-code strings into numeric codes, and formats
 * those codes into user-facing messages. forException is the entry point: it tries the cause chain
 * first, then classifies the exception itself. An ApiFailure is resolved through forRun, with
 * forStatus as its fallback. The object holds no state.
 */
package ir.brasalio.present.core.network

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlinx.coroutines.TimeoutCancellationException

import org.json.JSONException

object ErrorCodes {
    /**
     * Statuses 500, 502, 503 and 504 each get their own code. Any other status of 500 or above
     * gives 507 (for example 505). Every remaining status, such as 418 or 200, gives 608.
     */
    fun forStatus(status: Int): Int = when (status) {
        401 -> 601
        400 -> 605
        404 -> 606
        429 -> 607
        500 -> 501
        502 -> 502
        503 -> 503
        504 -> 504
        else -> if (status >= 500) 507 else 608
    }

    /**
     * Recursion reaches the innermost cause first, so the deepest specific code wins: an
     * IOException wrapping an UnknownHostException yields 101, not 105. A cause that gives the
     * generic 105 or 109 is ignored, so the outer exception decides. An ApiFailure never consults
     * its cause, and a cause that is the exception itself is skipped.
     */
    fun forException(error: Throwable): Int {
        // Prefer a specific code from the cause chain over a generic I/O or unknown one.
        error.cause
            ?.takeIf { error !is ApiFailure && it !== error }
            ?.let(::forException)
            ?.takeUnless { it == 105 || it == 109 }
            ?.let { return it }
        return forDirectException(error)
    }

    /**
     * Branch order matters because when takes the first match. ApiFailure and
     * SocketTimeoutException are both IOExceptions, so they must come before the generic
     * IOException branch. For an ApiFailure, a null code or an unknown one (599 from forRun) falls
     * back to the status: code "X" with status 429 gives 607.
     */
    private fun forDirectException(error: Throwable): Int = when (error) {
        is ApiFailure -> error.code?.let(::forRun)?.takeIf { it != 599 }
            ?: forStatus(error.status)
        is TimeoutCancellationException,
        is SocketTimeoutException,
        -> 103
        is UnknownHostException -> 101
        is ConnectException,
        is NoRouteToHostException,
        -> 102
        is SSLException -> 104
        is InterruptedIOException -> 103
        is JSONException -> 106
        is IOException -> 105
        else -> 109
    }

    fun label(number: Int): String = "کد خطا: $number"

    /**
     * Puts the label on its own line after the message.
     */
    fun withCode(message: String, number: Int): String = "$message\n${label(number)}"

    /**
     * Matches server error-code strings exactly and case-sensitively, and several strings can
     * share one number. Unknown strings give 599, which forDirectException treats as no match.
     */
    fun forRun(code: String): Int = when (code) {
        "AUTH_REQUIRED", "AUTH_INVALID_TOKEN" -> 601
        "OTP_INVALID", "OTP_EXPIRED", "OTP_ATTEMPTS_EXCEEDED", "OTP_RATE_LIMITED" -> 602
        "ASSISTANT_DAILY_LIMIT", "ASSISTANT_WAKEWORD_LIMIT" -> 604
        "SMS_SEND_FAILED" -> 603
        "VALIDATION_FAILED" -> 605
        "WEB_UNAVAILABLE", "WEB_NOT_CONFIGURED" -> 309
        "BROWSER_GATE" -> 305
        "BROWSER_STEP_LIMIT", "TURN_STEP_LIMIT" -> 401
        "TURN_TIMED_OUT" -> 402
        "TURN_COST_LIMIT" -> 403
        "TURN_OUTPUT_LIMIT" -> 404
        "TURN_STOPPED" -> 406
        "TURN_CANCELLED" -> 407
        "TURN_INVALID_TOOL_ARGUMENTS",
        "TURN_INVALID_TOOL_OBSERVATION",
        "TURN_TOOL_NOT_ALLOWED",
        "TURN_DUPLICATE_TOOL_CALL",
        -> 405
        "TURN_LOOP" -> 410
        "USER_CONTROL_TIMEOUT" -> 408
        "SITE_GEO_BLOCKED" -> 303
        "ASSISTANT_NO_SPEECH" -> 703
        "AUDIO_TOO_LARGE", "AUDIO_TOO_LONG", "AUDIO_UNSUPPORTED_MEDIA", "SPEECH_RATE_LIMITED" -> 704
        "IMAGE_UNSUPPORTED", "IMAGE_TOO_LARGE" -> 705
        "IMAGE_LIMIT" -> 706
        "AI_AUTH" -> 201
        "AI_CREDIT" -> 202
        "AI_RATE_LIMIT" -> 203
        "AI_SERVER" -> 204
        "AI_TIMEOUT" -> 205
        "AI_NETWORK" -> 206
        "AI_BAD_RESPONSE" -> 207
        "AI_REQUEST" -> 208
        "SERVER_MODEL_CAP", "LIVE_REQUEST_CAP_EXCEEDED", "LIVE_COST_CAP_EXCEEDED" -> 506
        "BROWSER_UNAVAILABLE", "BROWSER_CONTROL_UNAVAILABLE" -> 308
        "BROWSER_TIMEOUT" -> 306
        "RUN_LEASE_EXPIRED" -> 505
        "MODEL_UNAVAILABLE" -> 209
        "ASSISTANT_PROVIDER_UNAVAILABLE" -> 210
        "PLACEMENT_OUTCOME_UNKNOWN" -> 307
        "SITE_DOWN" -> 301
        "SITE_BLOCKED" -> 302
        "SITE_CHANGED" -> 304
        "WEB_BUDGET_EXHAUSTED" -> 310
        "SITE_GEO_BLOCKED_AGAIN" -> 311
        "WEBVIEW_OLD" -> 312
        "USER_ANSWER_TIMEOUT" -> 409
        "RUN_FAILED" -> 501
        "INTERNAL_ERROR" -> 501
        "FEATURE_NOT_AVAILABLE" -> 508
        "NOT_FOUND" -> 606
        else -> 599
    }
}
