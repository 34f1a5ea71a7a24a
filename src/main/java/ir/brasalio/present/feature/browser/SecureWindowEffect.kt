/*
 * Clears FLAG_SECURE from the window on dispose, but only when the effect was secure, a window
 * exists and secureWindows.release returns true.
 */
package ir.brasalio.present.feature.browser

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class SecureWindowEffect(
    private val secure: Boolean,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (!secure || window == null) {
            return
        }

        if (secureWindows.release(window)) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
