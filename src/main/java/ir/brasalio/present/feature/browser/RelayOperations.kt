/*
 * Lists the relay operation names, gives a blocking relay request its time budget (e.g. expiry 20
 * s away gives 20,000 − 2,000 = 18,000, capped to 17,000 ms; unparsable gives 0), and checks
 * whether an answer's JSON text exposes any secret.
 */
package ir.brasalio.present.feature.browser

import java.time.OffsetDateTime
import org.json.JSONObject

/** Operations the phone browser relay handles. */
internal val relayOperations = setOf(
    "open", "search", "read", "location", "click",
    "scroll", "back", "type", "select",
    "handoff", "signin", "pay", "tabs", "wait_ride", "site_api",
)

/** Remaining capped budget for a blocking phone relay operation request, keeping a 2 s margin before expiry. */
internal fun operationBudgetMillis(expiresAt: String, nowMillis: Long, cap: Long = 17_000L): Long =
    runCatching { (OffsetDateTime.parse(expiresAt).toInstant().toEpochMilli() - nowMillis - 2_000).coerceIn(0L, cap) }
        .getOrElse { 0L }

/** Whether an answer would expose a secret, with formatting variants stripped. */
internal fun leaks(answer: JSONObject, secrets: Collection<String>): Boolean {
    // No secrets means nothing can leak, and the copies below are never built.
    if (secrets.isEmpty()) return false
    // Reparsing the serialized answer gives a separate object, so removing the screenshot leaves
    // the caller's answer intact.
    val withoutScreenshot = JSONObject(answer.toString()).apply { remove("picture") }.toString()
    val digits = digitsOf(withoutScreenshot)
    // Same text with every Unicode decimal digit replaced by its ASCII form.
    val normalizedDigits = withoutScreenshot.map { character ->
        Character.digit(character, 10).takeIf { it >= 0 }?.digitToChar() ?: character
    }.joinToString("")
    return secrets.any { secret ->
        when {
            // A short numeric secret must stand alone, so "1234" matches in "pin 1234." but not in
            // "512345".
            secret.all(Char::isDigit) ->
                if (secret.length >= 12) digits.contains(secret)
                else Regex("(?<![0-9])$secret(?![0-9])").containsMatchIn(normalizedDigits)
            else -> withoutScreenshot.contains(secret) ||
                withoutScreenshot.contains(JSONObject.quote(secret).removeSurrounding("\""))
        }
    }
}
