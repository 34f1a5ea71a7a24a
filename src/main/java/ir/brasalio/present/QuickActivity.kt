/*
 * Hosts a Compose window that shows one section, chosen by a string extra, and closes itself
 * through finish; companion helpers build a PendingIntent for each section.
 */
package ir.brasalio.present

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PresentTokens
import kotlinx.coroutines.launch
import ir.brasalio.present.core.designsystem.PresentTheme

/**
 * پنجرهٔ سبک برای دسترسی سریع (چت/یادداشت/تقویم/کارها/تماس).
 * با رسیدنِ Intent تازه، اکتیویتی از نو ساخته می‌شود تا بخشِ خواسته‌شده نشان داده شود.
 */
class QuickActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, the window falls back to the chat section, so a bare Intent
        // still shows something.
        val what = intent.getStringExtra(EXTRA) ?: "chat"
        enableEdgeToEdge()
        setContent {
            PresentTheme {
                // Keying remember on the activity keeps the same finish reference across
                // recompositions.
                QuickWindow(what = what, onClose = remember(this) { this::finish })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must run before recreate so that the rebuilt activity reads the new extra in
        // onCreate.
        setIntent(intent)
        recreate()
    }

    companion object {
        private const val EXTRA = "present.quick"

        /**
         * ساخت [PendingIntent]ای که همین پنجرهٔ سبک را برای بخشِ [what] باز کند.
         */
        fun intent(context: Context, what: String): PendingIntent {
            val i = Intent(context, QuickActivity::class.java)
                .putExtra(EXTRA, what)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // For example, "cal" gives requestCode 7302, while a section not in QUICK gives 7299
            // because indexOf returns -1.
            return PendingIntent.getActivity(
                context,
                // requestCode جدا برای هر بخش لازم است؛ وگرنه با FLAG_UPDATE_CURRENT
                // همهٔ PendingIntentها به آخرین Extra ختم می‌شوند.
                7300 + QUICK.indexOf(what),
                i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Each position fixes a section's requestCode offset, so reordering this list changes
         * which PendingIntent each section reuses.
         */
        private val QUICK = listOf("chat", "note", "cal", "tasks", "talk")
    }
}

/** The window of one section: chat, note, cal, tasks or talk; anything else shows chat. */
@Composable
fun QuickWindow(what: String, onClose: () -> Unit) {
    var level by remember { mutableFloatStateOf(0f) }
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.BottomCenter) {
        if (what == "talk") EdgeGlow(level)
        Surface(Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (what) {
                    "note" -> QuickNotePane(onClose)
                    "cal" -> CalendarPane(onClose)
                    "tasks" -> TasksPane(onClose)
                    "talk" -> VoicePane(onClose) { level = it }
                    else -> AskPane("از Cupi بپرس", "چی می\u200cخوای؟", "بپرس", onClose) { it }
                }
            }
        }
    }
}

// A short note saved through the home source by saveNote, which shows its toast and closes.
@Composable
private fun QuickNotePane(close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Title("یادداشت تازه")
    OutlinedTextField(
        text.value, { text.value = it; error.value = null },
        modifier = Modifier.fillMaxWidth(), enabled = !busy.value, minLines = 3, maxLines = 8,
        placeholder = { Text("یادداشت…") },
    )
    error.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = PresentTokens.bad) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.weight(1f))
        TextButton(onClick = close) { Text("انصراف") }
        Button(
            enabled = !busy.value && text.value.isNotBlank(),
            onClick = { busy.value = true; scope.launch { saveNote(context, close, text, error, busy) } },
        ) { Text("ذخیره") }
    }
}
