/*
 * Recognises, validates and fills bank-card details in web forms, and puts access to them behind a
 * strong biometric. Form fields arrive as (reference, kind) pairs, with their values keyed by
 * reference. cardFrom reads the first field of each kind, turns its value into ASCII digits with
 * digitsOf and checks the number with luhn. walletValues maps a saved card back onto such fields,
 * and factsOf builds a display label from the six-digit prefix and the last four digits.
 * biometricUnlock suspends until the system prompt hands back an authorised cipher, or yields
 * null.
 */
package ir.brasalio.present.feature.browser

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Field kinds a saved card can fill. */
val walletKinds = setOf("card", "month", "year", "cvv2")

/** Bank name by the first six digits of a card number. */
private val banks = mapOf(
    "603799" to "ملی", "589210" to "سپه", "627648" to "توسعه صادرات",
    "207177" to "توسعه صادرات", "627961" to "صنعت و معدن", "603770" to "کشاورزی",
    "639217" to "کشاورزی", "628023" to "مسکن", "627760" to "پست بانک",
    "502908" to "توسعه تعاون", "627412" to "اقتصاد نوین", "622106" to "پارسیان",
    "639194" to "پارسیان", "627884" to "پارسیان", "502229" to "پاسارگاد",
    "639347" to "پاسارگاد", "627488" to "کارآفرین", "502910" to "کارآفرین",
    "621986" to "سامان", "639346" to "سینا", "639607" to "سرمایه",
    "636214" to "آینده", "502806" to "شهر", "504706" to "شهر",
    "502938" to "دی", "603769" to "صادرات", "610433" to "ملت", "991975" to "ملت",
    "627353" to "تجارت", "585983" to "تجارت", "589463" to "رفاه",
    "639370" to "مهر اقتصاد", "639599" to "قوامین", "504172" to "رسالت",
    "606373" to "مهر ایران", "505785" to "ایران زمین", "636949" to "حکمت ایرانیان",
    "505416" to "گردشگری", "628157" to "توسعه", "505801" to "کوثر",
    "507677" to "نور", "585947" to "خاورمیانه", "606256" to "ملل",
)

/** The decimal digits of [text], in any script, as ASCII digits. */
fun digitsOf(text: String): String =
    text.mapNotNull { Character.digit(it, 10).takeIf { digit -> digit >= 0 }?.digitToChar() }
        .joinToString("")

/** Whether a 16 to 19 digit number passes the Luhn checksum. */
fun luhn(number: String): Boolean {
    // Non-digits would break the ch - '0' arithmetic, so they are rejected here along with any
    // length outside the range.
    if (number.length !in 16..19 || number.any { !it.isDigit() }) return false
    val sum = number.reversed().mapIndexed { index, ch ->
        var digit = ch - '0'
        // Counting from the rightmost digit, every second digit is doubled and reduced by 9 when
        // it exceeds 9, so 7 becomes 14 and then 5.
        if (index % 2 == 1) digit = (digit * 2).let { if (it > 9) it - 9 else it }
        digit
    }.sum()
    return sum % 10 == 0
}

/**
 * Numbers whose prefix is not in the table, including numbers shorter than six digits, get the
 * generic label.
 */
fun bankOf(number: String): String = banks[number.take(6)] ?: "کارت بانکی"

fun factsOf(number: String): WalletFacts = WalletFacts(bankOf(number), number.takeLast(4))

/**
 * Finds the first field of the given kind and returns its value's digits. The result is null when
 * no such field or value exists, and an empty value yields an empty string.
 */
private fun List<Pair<String, String>>.fieldDigits(
    values: Map<String, String>,
    kind: String,
) = firstOrNull { it.second == kind }?.let { field -> values[field.first]?.let { digitsOf(it) } }

/**
 * A card assembled from form values, if they carry a Luhn-valid number
 * together with a plausible expiry and CVV2; otherwise null.
 */
fun cardFrom(
    values: Map<String, String>,
    fields: List<Pair<String, String>>,
): SavedCard? {
    val number = fields.fieldDigits(values, "card") ?: return null
    // A one-digit month such as "3" becomes "03". An empty month becomes "00" and fails the range
    // check below.
    val month = fields.fieldDigits(values, "month")?.padStart(2, '0') ?: return null
    // A four-digit year such as 1405 keeps only "05".
    val year = fields.fieldDigits(values, "year")?.takeLast(2)?.padStart(2, '0') ?: return null
    val cvv2 = fields.fieldDigits(values, "cvv2") ?: return null
    if (!luhn(number)) return null
    // The month must parse to 1..12 and the CVV2 must have three or four digits.
    if (month.toIntOrNull() !in 1..12 || year.length != 2 || cvv2.length !in 3..4) return null
    return SavedCard(number = number, month = month, year = year, cvv2 = cvv2)
}

/** The values one card supplies for the given fields, keyed by each field's reference. */
fun walletValues(card: SavedCard, fields: List<Pair<String, String>>): Map<String, String> =
    fields.mapNotNull { (ref, kind) ->
        val value = when (kind) {
            "card" -> card.number
            "month" -> card.month
            "year" -> card.year
            "cvv2" -> card.cvv2
            else -> null
        }
        // Fields of any other kind are dropped. If two fields share a reference, toMap keeps the
        // later one.
        value?.let { ref to it }
    }.toMap()

/**
 * Authenticates the user with a strong biometric and hands back the cipher
 * from the authenticated crypto object. Returns null when authentication
 * fails or is cancelled, or before Android 11.
 */
suspend fun biometricUnlock(
    context: Context,
    cipher: Cipher,
    title: String,
    subtitle: String,
): Cipher? {
    // setAllowedAuthenticators needs API 30, so older devices get null without ever seeing a
    // prompt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    return suspendCancellableCoroutine { cont ->
        val cancellation = CancellationSignal().also {
            // Cancelling the coroutine cancels the signal, which dismisses the prompt.
            cont.invokeOnCancellation { _ -> it.cancel() }
        }
        val prompt = BiometricPrompt.Builder(context)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButton("انصراف", context.mainExecutor) { _, _ ->
                if (cont.isActive) cont.resume(null)
            }
            .build()
        prompt.authenticate(
            BiometricPrompt.CryptoObject(cipher),
            cancellation,
            context.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Every resume is guarded because cancellation, the negative button and the
                    // error callback can race, and resuming twice throws. The cipher is the one
                    // authorised by this authentication, or null if the result carries no crypto
                    // object.
                    if (cont.isActive) cont.resume(result.cryptoObject?.cipher)
                }

                // A single rejected attempt does not arrive here and the prompt stays open. Only
                // errors, including user cancellation, end the wait with null.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (cont.isActive) cont.resume(null)
                }
            },
        )
    }
}
