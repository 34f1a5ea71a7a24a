package ir.brasalio.present.feature.browser

/**
 * Where this install stands with its WebView.
 */
data class WebViewState(
    val level: WebViewLevel,
    val message: String,
    val majorVersion: Int?,
    val packageName: String,
)
