/*
 * Hosts a RichNoteEditor view in Compose below a horizontally scrolling toolbar with a Paste
 * button and one button per RichFormat. The editor is kept in remembered state once the
 * AndroidView factory builds it. The toolbar stays disabled until the editor reports it is ready,
 * and at that point the editor is passed to the caller. Theme colours become CSS hex strings for
 * the editor, and the view is destroyed when Compose releases it.
 */
package ir.brasalio.present.feature.home

import android.content.ClipboardManager
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

private const val editorOrigin = "https://home-note-editor.invalid/"

@Composable
fun HomeRichEditor(
    initialHtml: String,
    onReady: (RichNoteEditor) -> Unit,
    onFailure: () -> Unit,
) {
    var view by remember { mutableStateOf<RichNoteEditor?>(null) }
    // Gates every toolbar button, and only the editor's ready callback sets it to true, so no
    // format or paste can run before then.
    var ready by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val foreground = cssColor(MaterialTheme.colorScheme.onSurface.toArgb())
    val background = cssColor(MaterialTheme.colorScheme.surfaceVariant.toArgb())
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Pastes only the first clip item's text, and a missing clipboard service, an empty
            // clip or a null item text means nothing is pasted.
            TextButton(
                onClick = {
                    val text = context.getSystemService(ClipboardManager::class.java)
                        ?.primaryClip
                        ?.takeIf { it.itemCount > 0 }
                        ?.getItemAt(0)
                        ?.text
                        ?.toString()
                    text?.let { view?.paste(it) }
                },
                enabled = ready,
                content = { Text("Paste") },
            )
            RichFormat.entries.forEach { format ->
                TextButton(onClick = { view?.format(format) }, enabled = ready) { Text(format.label) }
            }
        }
        // The ready callback reads the remembered view rather than a callback argument, so the
        // caller's onReady is skipped if view is still null when it fires.
        AndroidView(
            factory = {
                RichNoteEditor(
                    context = it,
                    html = initialHtml,
                    foreground = foreground,
                    background = background,
                    ready = {
                        ready = true
                        view?.let(onReady)
                    },
                    failed = onFailure,
                ).also { editor -> view = editor }
            },
            modifier = Modifier.fillMaxWidth().height(180.dp).testTag("home-rich-editor"),
            onRelease = { it.destroy() },
        )
    }
}

/**
 * Drops the alpha byte and prints six lowercase hex digits, so 0xFF112233 masks to 0x112233 and
 * gives "#112233".
 */
private fun cssColor(argb: Int): String =
    "#%06x".format(Locale.ROOT, argb and 0x00ff_ffff)
