/*
 * Renders a prompt pane with an optional title, a multi-line text field and a send button. On
 * click, the trimmed input goes through the caller's message function, and the result is passed
 * with the current context to NotifyAsk.start, after which close runs. The button stays disabled
 * until both the trimmed input and the built message are non-empty. Title and Hint only style the
 * heading and the caption text.
 */
package ir.brasalio.present

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun Title(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun Hint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun AskPane(
    title: String?,
    hint: String,
    button: String,
    close: () -> Unit,
    focus: Boolean = true,
    message: (String) -> String
) {
    val ctx = LocalContext.current
    // The input survives recomposition but starts empty again each time the pane re-enters
    // composition.
    var txt by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    if (title != null) Title(title)
    OutlinedTextField(
        value = txt, onValueChange = { txt = it },
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        placeholder = { Text(hint) },
        maxLines = 5
    )
    // message runs on every recomposition; for example, an input of "  " trims to empty and
    // disables the button whatever message returns.
    val valid = message(txt.trim()).isNotEmpty() && txt.trim().isNotEmpty()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Hint("جوابش توی نوتیفیکیشن میاد.")
        Spacer(Modifier.weight(1f))
        // The click rebuilds the message from the current text instead of reusing the value
        // checked for valid.
        Button(
            onClick = { NotifyAsk.start(ctx, message(txt.trim())); close() },
            enabled = valid
        ) { Text(button) }
    }
    if (focus) {
        // Focus the input once when the pane is shown; failures are ignored.
        LaunchedEffect(Unit) {
            runCatching { focusRequester.requestFocus() }
        }
    }
}
