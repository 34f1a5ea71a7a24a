/*
 * Reports a browser tool call as impossible on this phone. Calling it marks the WebView page state
 * and then always throws PhoneBrowserUnavailable, so it never returns normally.
 */
package ir.brasalio.present

import androidx.compose.runtime.MutableState
import ir.brasalio.present.core.network.ErrorCodes
import ir.brasalio.present.core.network.PhoneBrowserUnavailable
import ir.brasalio.present.feature.browser.WebViewState
import java.util.UUID

internal class RefuseBrowserCall(
    private val webView: WebViewState,
    private val webViewPage: MutableState<Boolean>
) : suspend (Long, UUID, String) -> Unit {
    override suspend fun invoke(runId: Long, exchange: UUID, operation: String) {
        // The flag is set before the throw, so it is already raised when the caller catches the
        // failure.
        webViewPage.value = true
        // The WebView's own message is used when it is not empty; otherwise the built-in fallback
        // text is used.
        val detail = webView.message.ifEmpty { "مرورگر داخل Cupi روی این گوشی باز نشد؛ «Android System WebView» را به‌روز کنید یا گوشی را یک بار خاموش و روشن کنید." }
        throw PhoneBrowserUnavailable(detail, ErrorCodes.forRun("WEBVIEW_OLD"))
    }
}
