/*
 * Chooses a WebView APK to download from a JSON manifest, then decides after download whether the
 * APK may be trusted. webViewOffer runs first and returns a WebViewOffer holding package, version,
 * URL, SHA-256 and size. webViewApkTrusted later compares the downloaded APK's package, version
 * code and signing certificates against that same offer.
 */
package ir.brasalio.present.feature.browser

import java.net.URL

import org.json.JSONObject

/**
 * 400 shl 20 = 400 × 1,048,576 = 419,430,400 bytes, the largest accepted APK size.
 */
private const val MAX_APK = 400L shl 20

/**
 * Exactly 64 lowercase hex characters. Hashes are lowercased before matching, so uppercase input
 * passes.
 */
private val SHA256_RE = Regex("[0-9a-f]{64}")

val WEBVIEW_PACKAGES = setOf("com.google.android.webview", "com.android.webview")

/**
 * Signing-certificate fingerprints pinned for downloaded WebView APKs
 * (hex, lowercase); currently empty.
 */
val PINNED_WEBVIEW_CERTS: Set<String> = emptySet()

/**
 * Picks the first compatible offer for this device from the manifest, or null
 * when there's nothing we may accept (bad schema, wrong package, not newer,
 * no compatible ABI/file). Files with a bad URL, hash or size are skipped.
 */
fun webViewOffer(
    manifest: String,
    sdk: Int,
    abis: List<String>,
    installedPackage: String?,
    installedVersionCode: Long?,
): WebViewOffer? = runCatching {
    // Malformed JSON, or a missing required key, throws and is turned into null by runCatching.
    val json = JSONObject(manifest)
    val pkg = json.getString("package").takeIf { it in WEBVIEW_PACKAGES } ?: return null
    val code = json.getLong("version_code").takeIf { it > 0 } ?: return null
    // When the installed provider is known, the offer must be for that same package.
    if (installedPackage != null && installedPackage != pkg) return null
    // The offer must be strictly newer, so an installed 500 against a manifest 500 gives null.
    if (installedVersionCode != null && installedVersionCode >= code) return null
    // Only the first, preferred ABI is matched. An empty list gives null.
    val abi = abis.firstOrNull() ?: return null
    val files = json.getJSONArray("files")
    for (i in 0 until files.length()) {
        val f = files.getJSONObject(i)
        val supported = f.getJSONArray("abis")
        val abiList = (0 until supported.length()).map { supported.getString(it) }
        // A file without min_sdk defaults to Int.MAX_VALUE and is therefore skipped at any real
        // SDK level.
        if (abi !in abiList || f.optInt("min_sdk", Int.MAX_VALUE) > sdk) continue
        val url = f.getString("url").takeIf { it.startsWith("https://") && URL(it).host.isNotBlank() }
            ?: continue
        val hash = f.getString("sha256").lowercase().takeIf { SHA256_RE.matches(it) } ?: continue
        // Sizes from 1,000,000 to 419,430,400 bytes inclusive are accepted.
        val size = f.getLong("size").takeIf { it in 1_000_000..MAX_APK } ?: continue
        // The first qualifying file in manifest order wins. version_name is optional and capped at
        // 40 characters.
        return WebViewOffer(pkg, json.optString("version_name").take(40), code, url, hash, size)
    }
    null
}.getOrNull()

/**
 * Post-download trust: package + version match the offer and at least one
 * signing-cert fingerprint is both trusted and present (never trusted when
 * no trusted certs are given).
 */
fun webViewApkTrusted(
    offer: WebViewOffer,
    apkPackage: String?,
    apkVersionCode: Long?,
    apkCerts: Set<String>,
    trustedCerts: Set<String>,
): Boolean = apkPackage == offer.packageName &&
    apkVersionCode == offer.versionCode &&
    apkCerts.isNotEmpty() &&
    trustedCerts.isNotEmpty() &&
    apkCerts.any { it in trustedCerts }
