/*
 * The agent's orb on its own: the voice orb, listening or at rest, faded by [fade] and swollen by
 * [breath] (both 0..1).
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

@Composable
fun SparToAgentOrb(listening: Boolean, fade: Float, breath: Float, size: Dp, modifier: Modifier = Modifier) {
    VoiceOrb(
        state = if (listening) OrbState.Listening else OrbState.Idle,
        modifier = modifier.graphicsLayer {
            alpha = 1f - fade.coerceIn(0f, 1f)
            scaleX = 1f + 0.08f * breath
            scaleY = 1f + 0.08f * breath
        },
        diameter = size,
    )
}
