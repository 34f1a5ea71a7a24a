/*
 * These are pure helpers for the browser's location handling: choosing a fix, deciding how to
 * answer a page's request, naming the reason for a denial, and deriving an origin. pickFix scores
 * each acceptable fix as its accuracy plus its age in seconds, and the lowest score wins. For
 * example, a 20 m fix that is 60 s old scores 80, while a 50 m fix that is 5 s old scores 55, so
 * the second one is chosen. geoDenyReason reuses geolocationAllowed for its origin check. originOf
 * turns a URL into the origin string that check receives.
 */
package ir.brasalio.present.feature.browser

import java.net.URI

// ── pure decisions ─────────────────────────────────────────────────────────────

// A fix older than ten minutes is not "current location".
const val FIX_MAX_AGE_MS = 10 * 60 * 1000L

/** How long a page waits for a first fix. */
const val GEO_WAIT_MS = 5_000L

/**
 * A short human-readable area: up to three distinct non-blank parts, joined and cut to
 * 120 characters. Pure.
 */
fun coarseArea(parts: List<String?>): String =
    parts
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .distinct()
        .take(3)
        .joinToString("، ")
        .take(120)

/**
 * The best of the candidate fixes, or null when even the best is unacceptable.
 *
 * "Best" is not "newest": accuracy and age are weighed together. A fix is acceptable when
 * it is young enough and its claimed accuracy is finite and sane. Pure: no clocks, no radios.
 */
fun pickFix(
    candidates: List<PhoneFix>,
    nowElapsedMs: Long,
    maxAgeMs: Long = FIX_MAX_AGE_MS,
): PhoneFix? =
    candidates
        .filter { fix ->
            fix.accuracy.isFinite() &&
                fix.accuracy > 0f &&
                fix.ageMs(nowElapsedMs) <= maxAgeMs &&
                fix.latitude in -90.0..90.0 &&
                fix.longitude in -180.0..180.0 &&
                // The null-island artefact: some devices report 0,0 before a real fix.
                !(fix.latitude == 0.0 && fix.longitude == 0.0)
        }
        .minByOrNull { it.accuracy + it.ageMs(nowElapsedMs) / 1000f }

/**
 * What the browser should answer to a geolocation call, given everything known so far.
 *
 * The waiting answer lets a page that asks before any fix has arrived get one a moment
 * later instead of an immediate "unavailable". Pure.
 */
fun geoBridgeAnswer(
    allowed: Boolean,
    isMainFrame: Boolean,
    fix: PhoneFix?,
    waited: Boolean,
): GeoAnswer =
    when {
        // The checks run in priority order. Permission outranks everything, so a denied page never
        // reaches the frame or fix checks.
        !allowed -> GeoAnswer.Denied
        !isMainFrame -> GeoAnswer.Fallback // a frame's ask is never fed, even if consented
        fix != null -> GeoAnswer.Position(fix)
        // The Wait answer is given only once per request. When the caller comes back with waited
        // set and there is still no fix, the answer becomes Fallback.
        !waited -> GeoAnswer.Wait // first ask since opening: give the radios a beat
        else -> GeoAnswer.Fallback
    }

/**
 * The reason a location call is denied, as a short code. Pure.
 */
fun geoDenyReason(
    appLocationGranted: Boolean,
    browserLocationOn: Boolean,
    runOpen: Boolean,
    origin: String?,
): String =
    when {
        // The first false condition in this order names the reason. A closed run is reported even
        // if permissions are also off.
        !runOpen -> "no_run"
        !appLocationGranted -> "app_permission_off"
        !browserLocationOn -> "browser_switch_off"
        // The other three conditions are already known to be true at this point, so they are
        // passed as true and only the origin can fail.
        !geolocationAllowed(true, true, true, origin) -> "not_https"
        else -> "allowed"
    }

/**
 * The origin of a URL — scheme://host[:port], lowercased — or null for anything without
 * a host (blank, about:, file:) or that fails to parse. Pure.
 */
fun originOf(url: String?): String? {
    if (url == null) return null
    return runCatching {
            // A URL that will not parse throws, and runCatching turns that into null.
            val u = URI(url)
            // A relative URL, or one with no authority, has a null host and yields null. A
            // scheme-relative URL has a host but a null scheme, so lowercase throws and the result
            // is also null.
            val host = u.host ?: return null
            val port = if (u.port >= 0) ":${u.port}" else ""
            "${u.scheme.lowercase()}://${host.lowercase()}$port"
        }
        .getOrNull()
}
