package ir.brasalio.present.feature.browser

/** A store to look for the WebView in, by its app link or its web page. */
data class WebViewStore(
    val label: String,
    val storePackage: String,
    val appLink: String,
    val webPage: String,
)
