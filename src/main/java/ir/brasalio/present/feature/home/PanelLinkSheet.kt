/*
 * Shows one home-panel list item in a sheet with its optional fields and an open button, and keeps
 * a value only when it is a short symbol rather than text. The sheet reads the page router and URI
 * handler from composition locals, and the button closes the sheet after either opening path.
 */
package ir.brasalio.present.feature.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.brasalio.present.core.designsystem.LocalOpenPage
import ir.brasalio.present.core.designsystem.PresentSheet
import ir.brasalio.present.core.designsystem.persianDigits

@Composable
internal fun PanelLinkSheet(item: ListItem, accent: Color, onClose: () -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val openPage = LocalOpenPage.current
    val uri = LocalUriHandler.current
    PresentSheet(onDismiss = onClose) {
        Text(item.title, style = MaterialTheme.typography.titleMedium)
        // Each optional field is drawn only when it has non-blank content, so an item with just a
        // title yields a one-line sheet.
        if (item.meta.isNotBlank()) Text(item.meta, color = muted, fontSize = 12.sp)
        if (item.value.isNotBlank()) Text(item.value.persianDigits(), color = accent, fontWeight = FontWeight.Bold)
        if (item.summary.isNotBlank()) Text(item.summary, Modifier.padding(top = 6.dp), fontSize = 13.5.sp, lineHeight = 23.sp)
        if (item.url.isNotEmpty()) {
            // onClose runs after either route, and runCatching keeps a failing openUri from
            // crashing the click.
            TextButton(
                onClick = {
                    // Try the in-app page route first; a link it can't map falls back to the OS opener.
                    if (openPage?.invoke(item.url) != true) runCatching { uri.openUri(item.url) }
                    onClose()
                }, Modifier.fillMaxWidth().testTag("panel-item-open")
            ) { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.padding(end = 8.dp)); Text("باز کردن") }
        }
    }
}

/** Returns the trimmed value if it is a single short emoji/symbol (not text), else an empty string. */
fun emojiOf(value: String): String {
    val t = value.trim()
    // Length counts UTF-16 units, so a surrogate-pair emoji uses two of the eight; "★" (0x2605)
    // passes, while "!!" fails because every code is below 0x2100.
    val isSymbol = t.isNotEmpty() && t.length <= 8 && t.none { it.isLetterOrDigit() } && t.any { it.code >= 0x2100 }
    return if (isSymbol) t else ""
}
