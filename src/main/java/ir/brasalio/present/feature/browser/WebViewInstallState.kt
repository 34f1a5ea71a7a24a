/*
 * Steps of the WebView self-install flow. Downloading carries a percentage, and Failed carries a
 * message to show.
 */
package ir.brasalio.present.feature.browser

/** Stage of the WebView self-install. */
sealed interface WebViewInstallState {
    data object Idle : WebViewInstallState
    data class Downloading(val percent: Int) : WebViewInstallState
    data object NeedsPermission : WebViewInstallState
    data object Installing : WebViewInstallState
    data class Failed(val message: String) : WebViewInstallState
    data object Done : WebViewInstallState
}
