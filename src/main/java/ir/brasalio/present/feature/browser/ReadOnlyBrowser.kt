/*
 * One tab of the relay's browser: a WebView that takes no typing from the user unless the user
 * holds the page, and keeps its host, load count and main-frame error as Compose state.
 */
package ir.brasalio.present.feature.browser

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow

@SuppressLint("ViewConstructor")
class ReadOnlyBrowser internal constructor(context: Context, internal val id: Int) : WebView(context) {
    /** "site_down" when the main frame could not be reached, another code on other errors, else null. */
    var mainFrameError by mutableStateOf<String?>(null)
        internal set

    /** The host of the page shown, "" before the first page. */
    internal var host by mutableStateOf("")

    /** Pages finished so far; a wait for a page compares against it. */
    internal val loads = MutableStateFlow(0)

    /** Whether the user holds the page: only then do keys and the keyboard reach it. */
    internal var userInput: () -> Boolean = { false }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? =
        if (userInput()) super.onCreateInputConnection(outAttrs) else null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean = userInput() && super.dispatchKeyEvent(event)
}
