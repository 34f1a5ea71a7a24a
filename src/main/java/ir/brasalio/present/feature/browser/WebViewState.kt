package ir.brasalio.present.feature.browser

/**
 * Where this install stands with its WebView.
 */
data class WebViewState(
    val level: WebViewLevel,
    val message: String,
    val major: Int?,
    val packageName: String,
)
