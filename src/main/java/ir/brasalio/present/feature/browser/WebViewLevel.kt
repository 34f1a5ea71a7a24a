/*
 * Severity levels that webViewState assigns, from working to unusable.
 */
package ir.brasalio.present.feature.browser

enum class WebViewLevel { OK, OLD, UNUSABLE }
