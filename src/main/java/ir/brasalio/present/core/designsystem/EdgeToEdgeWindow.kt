/*
 * Lets the window that hosts the current composition (a dialog's own window, or the activity's)
 * draw behind the system bars, or fit inside them again.
 */
package ir.brasalio.present.core.designsystem

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun EdgeToEdgeWindow(edgeToEdge: Boolean) {
    val view = LocalView.current
    SideEffect {
        var context = view.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        val window = (view.parent as? DialogWindowProvider)?.window ?: (context as? Activity)?.window
        if (window != null) WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdge)
    }
}
