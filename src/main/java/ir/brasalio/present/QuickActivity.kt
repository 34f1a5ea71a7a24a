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
import androidx.compose.runtime.remember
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
