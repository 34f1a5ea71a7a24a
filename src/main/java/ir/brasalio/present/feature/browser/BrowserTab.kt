package ir.brasalio.present.feature.browser

// One tab, for the strip.
data class BrowserTab(val id: Int, val host: String, val active: Boolean)
