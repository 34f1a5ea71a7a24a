/*
 * Runs a contenteditable note editor inside a WebView. The constructor loads a fixed HTML shell
 * under BASE_URL. When that page finishes loading, the client injects the starting html, puts the
 * caret at the end and calls ready. format and paste then drive the page through asynchronous
 * evaluateJavascript calls, and readHtml returns the edited HTML through a callback.
 */
package ir.brasalio.present.feature.home

import android.content.Context
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Matched in onPageFinished; the reserved .invalid domain never resolves.
 */
private const val BASE_URL = "https://home-note-editor.invalid/"

class RichNoteEditor(
    context: Context,
    html: String,
    foreground: String,
    background: String,
    ready: () -> Unit,
    failed: () -> Unit
) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.blockNetworkLoads = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        webViewClient = object : WebViewClient() {
            // Keeps a repeat onPageFinished from overwriting edits with the starting html.
            private var initialized = false

            // Cancels every navigation, so links in the note never leave the editor page.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = true

            // Returning true keeps the app alive after a renderer crash; this WebView is then
            // unusable, hence failed.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                failed()
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (url != BASE_URL || initialized) return
                initialized = true
                // quote makes html a JavaScript string literal; styleWithCSS false makes
                // formatting emit tags, not styled spans.
                val script = """
                        (() => {
                            const editor = document.getElementById('editor');
                            editor.innerHTML = ${JSONObject.quote(html)};
                            const range = document.createRange();
                            range.selectNodeContents(editor);
                            range.collapse(false);
                            const selection = window.getSelection();
                            selection.removeAllRanges();
                            selection.addRange(range);
                            document.execCommand('styleWithCSS', false, false);
                        })()
                    """.trimIndent()
                view.evaluateJavascript(script) { ready() }
            }
        }
        // The policy allows only inline styles, so note content cannot load images or run scripts.
        val shellHtml = """
            <!doctype html><html lang="fa" dir="rtl"><head>
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'">
            <style>body{margin:0;color:$foreground;background:$background;font:16px sans-serif}
            #editor{box-sizing:border-box;min-height:100vh;padding:12px;outline:0;overflow-wrap:anywhere}
            img{max-width:100%}</style></head>
            <body><div id="editor" role="textbox" aria-label="متن یادداشت" contenteditable="true"></div></body></html>
        """.trimIndent()
        loadDataWithBaseURL(BASE_URL, shellHtml, "text/html", "UTF-8", null)
    }

    fun format(action: RichFormat) {
        // Native focus first, so execCommand acts on the editor's selection.
        requestFocus()
        evaluateJavascript(
            "document.getElementById('editor').focus(); document.execCommand('${action.command}', false, null)",
            null
        )
    }

    fun paste(text: String) {
        evaluateJavascript(
            "document.getElementById('editor').focus(); document.execCommand('insertText', false, ${JSONObject.quote(text)})",
            null
        )
    }

    /**
     * A JavaScript null or parse failure reaches result as null.
     */
    fun readHtml(result: (String?) -> Unit) {
        // innerHTML serialises only attributes, so live checkbox states are copied into the
        // checked attribute.
        evaluateJavascript(
            """(() => {
    const editor = document.getElementById('editor');
    if (!editor) return null;
    editor.querySelectorAll('input[type=checkbox]').forEach(box =>
        box.toggleAttribute('checked', box.checked));
    return editor.innerHTML;
})()"""
        ) { encoded ->
            result(runCatching { JSONTokener(encoded).nextValue() as? String }.getOrNull())
        }
    }

}
