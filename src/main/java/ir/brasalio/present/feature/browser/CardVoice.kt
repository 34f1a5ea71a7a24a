/*
 * Turns dictated text into field values: heard trims and normalizes the text for each field kind
 * and caps its length. For otp, email and phone it also checks the shape and returns a Persian
 * hint when the value looks wrong. spokenDigits folds Persian and Arabic digits and spoken digit
 * words into a single digit string.
 */
package ir.brasalio.present.feature.browser

/**
 * Any unlisted kind, including an unknown one, gets NONE, and otp is the only DEVICE kind.
 */
internal fun micFor(kind: String): CardMic = when (kind) {
    "address", "username", "name", "note", "unit", "email", "phone", "plate", "voucher" -> CardMic.SERVER
    "otp" -> CardMic.DEVICE
    else -> CardMic.NONE
}

// Maps Extended Arabic-Indic and Arabic-Indic digits to ASCII digits.
internal fun asciiDigits(text: String): String =
    text.map { ch ->
        when (ch) {
            in '\u06F0'..'\u06F9' -> ('0'.code + (ch.code - '\u06F0'.code)).toChar()
            in '\u0660'..'\u0669' -> ('0'.code + (ch.code - '\u0660'.code)).toChar()
            else -> ch
        }
    }.joinToString("")

internal fun persianDigits(text: String): String =
    text.map { ch -> if (ch in '0'..'9') (('\u06F0'.code + (ch.code - '0'.code)).toChar()) else ch }.joinToString("")

private val digitWords = mapOf(
    "صفر" to '0', "یک" to '1', "یه" to '1', "دو" to '2', "سه" to '3', "چهار" to '4', "پنج" to '5',
    "شش" to '6', "شیش" to '6', "هفت" to '7', "هشت" to '8', "نه" to '9',
    "zero" to '0', "oh" to '0', "one" to '1', "two" to '2', "three" to '3', "four" to '4', "five" to '5',
    "six" to '6', "seven" to '7', "eight" to '8', "nine" to '9',
)

// Turns dictated digits and digit words into a digit string; Iranian country prefixes become a leading 0.
internal fun spokenDigits(text: String): String {
    // Hyphens, zero-width non-joiners, punctuation and brackets become spaces, so "0912-345"
    // splits into two separate tokens.
    val words = asciiDigits(text).lowercase().replace(Regex("[\\-\u200c.,\u060c_/()]"), " ").split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
    val out = StringBuilder()
    for (w in words) {
        val digit = digitWords[w]
        when {
            digit != null -> out.append(digit)
            // Tokens made only of digits and plus signs keep the plus, so "+98" survives for the
            // prefix check below.
            w.all { it.isDigit() || it == '+' } -> out.append(w.filter { it.isDigit() || it == '+' })
            else -> out.append(w.filter { it.isDigit() })
        }
    }
    val digits = out.toString()
    val local = when {
        digits.startsWith("+98") -> "0" + digits.removePrefix("+98")
        digits.startsWith("0098") -> "0" + digits.removePrefix("0098")
        // A bare 98 prefix counts only at 12 digits: "989121234567" becomes "09121234567", while a
        // shorter string starting with 98 is kept as is.
        digits.startsWith("98") && digits.length == 12 -> "0" + digits.removePrefix("98")
        else -> digits.filter { it.isDigit() }
    }
    return local
}

// Normalizes dictated text for a field kind and adds a hint when it looks wrong.
internal fun heard(kind: String, text: String): Heard {
    val value = text.trim()
    val (normalized, hint) = when (kind) {
        "otp" -> {
            val digits = spokenDigits(value)
            val hint = when {
                digits.isEmpty() -> "عددی نشنیدم. کد را رقم\u200cبه\u200cرقم بگو."
                // Lengths 4 through 8 pass; otherwise the hint quotes the heard length in Persian
                // digits.
                digits.length !in 4..8 -> "کد پیامکی معمولاً ۴ تا ۸ رقم است؛ ${persianDigits(digits.length.toString())} رقم شنیدم."
                else -> null
            }
            digits to hint
        }
        "email" -> {
            val email = asciiDigits(value).lowercase().replace(" at ", "@").replace(" dot ", ".").filter { !it.isWhitespace() }
            val ok = Regex("^[^@]+@[^@]+\\.[a-z]{2,}$").matches(email)
            email to if (ok) null else "این شبیه ایمیل نیست؛ با دست درستش کن."
        }
        "phone" -> {
            val digits = spokenDigits(value)
            val hint = when {
                digits.isEmpty() -> "عددی نشنیدم. شماره را رقم\u200cبه\u200cرقم بگو."
                // The checks run in order, so a number lacking 09 reports the prefix before its
                // length.
                !digits.startsWith("09") -> "شماره\u0654 موبایل باید با ۰۹ شروع شود."
                digits.length != 11 -> "شماره\u0654 موبایل باید ۱۱ رقم باشد؛ ${persianDigits(digits.length.toString())} رقم شنیدم."
                else -> null
            }
            digits to hint
        }
        else -> value.replace(Regex("\\s+"), " ") to (if (value.isEmpty()) "چیزی نشنیدم. دوباره بگو." else null)
    }
    // Address and note keep up to 120 characters and every other kind 64, applied after
    // normalization.
    return Heard(value = if (kind == "address" || kind == "note") normalized.take(120) else normalized.take(64), problem = hint)
}
