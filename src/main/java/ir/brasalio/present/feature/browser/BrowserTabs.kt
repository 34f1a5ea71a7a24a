package ir.brasalio.present.feature.browser

// Pure logic for tabs, popups and app links.
internal const val MAX_TABS = 4

internal const val WINDOW_GRACE_MS = 2000L

private val webSchemes = setOf(
    "https", "http", "about", "data", "blob", "javascript", "file", "content",
)

// Schemes a page link is never handed off for.
private val refusedSchemes = setOf(
    "tel", "sms", "smsto", "mms", "mmsto", "mailto", "geo", "market", "wtai",
)

// Substring match, case-insensitive, against an app target's package or scheme.
private val bankWords = Regex(
    "bank|bmi|mellat|melli|sepah|saderat|tejarat|saman|pasargad|parsian|keshavarzi|" +
        "maskan|refah|ayandeh|eghtesad|sina|shahr|resalat|mehriran|tosee|postbank|" +
        "sadad|asanpardakht|digipay|shaparak|behpardakht|irankish|zarinpal|payping",
    RegexOption.IGNORE_CASE,
)

// A new window may open on a user gesture under user control, or while the grace period is armed.
internal fun windowAllowed(now: Long, armedUntil: Long, userGesture: Boolean, userControl: Boolean): Boolean =
    (userGesture && userControl) || now < armedUntil

// When the strip is full, the first tab after the first one that is not the active one; null otherwise.
internal fun <T> tabToClose(tabs: List<T>, active: T): T? =
    if (tabs.size < MAX_TABS) null else tabs.drop(1).firstOrNull { it !== active }

private fun schemeOf(url: String) = url.substringBefore(':', "").lowercase()

// The package an `intent:` URI names, else its scheme; for other URLs the scheme, cut to 30 characters.
internal fun appTarget(url: String): String {
    if (schemeOf(url) == "intent") {
        Regex(";package=([A-Za-z0-9_.]{1,100});").find(url)?.let { return it.groupValues[1] }
        Regex(";scheme=([A-Za-z][A-Za-z0-9+.-]{0,30});").find(url)?.let { return it.groupValues[1] }
        return "intent"
    }
    return schemeOf(url).take(30)
}

// Null for web schemes; REFUSED for blocked schemes, overlong URLs or more than one `;package=`;
// BANK when opened from a payment page or when the target looks like a bank app.
internal fun appLinkKind(url: String, fromPaymentPage: Boolean): AppLinkKind? {
    val scheme = schemeOf(url)
    if (scheme.isEmpty() || scheme in webSchemes) return null
    if (scheme in refusedSchemes) return AppLinkKind.REFUSED
    if (url.length > 2000) return AppLinkKind.REFUSED
    if (";package=".toRegex().findAll(url).count() > 1) return AppLinkKind.REFUSED
    if (fromPaymentPage || bankApp(appTarget(url))) return AppLinkKind.BANK
    return AppLinkKind.REFUSED
}

// Whether the target looks like a bank or payment app.
internal fun bankApp(target: String) = bankWords.containsMatchIn(target)

// Content, file and android.resource data are refused; any other scheme, or none, is allowed.
internal fun appDataAllowed(scheme: String?) =
    scheme?.lowercase() !in setOf("content", "file", "android.resource")
