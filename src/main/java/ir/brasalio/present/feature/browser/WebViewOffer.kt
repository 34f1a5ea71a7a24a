package ir.brasalio.present.feature.browser

/** A WebView on offer: where to download it, its SHA-256 and its size. */
data class WebViewOffer(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val url: String,
    val sha256: String,
    val size: Long,
)
