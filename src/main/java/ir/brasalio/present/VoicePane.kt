/*
 * Composes a voice-input pane that records from the microphone, streams the live input level to
 * its caller and ends the recording by either sending it or dropping it. VoicePane owns two
 * remembered flags: listening, which is fed into rememberVoiceCapture, and ended, which switches
 * the title and the button behaviour. Every way out goes through voicePaneEnd with a send flag.
 * The automatic silence/full trigger, the mic button and the send button pass true, and the
 * dismiss button passes false. The three click handlers receive the same scope, state, capture,
 * context and close callback, so each one can finish the pane on its own.
 */
package ir.brasalio.present

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.feature.notify.R
import kotlinx.coroutines.CoroutineScope

// Voice pane: runs the microphone capture, shows its title and hint,
// the pulsing mic button, and the send and close actions.
@Composable
internal fun VoicePane(close: () -> Unit, onLevel: (Float) -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val listening = remember { mutableStateOf(true) }
        val ended = remember { mutableStateOf(false) }
        // The capture is rebuilt from listening.value on each recomposition, so it follows
        // whatever voicePaneEnd does to the listening flag.
        val capture = rememberVoiceCapture(listening.value)

        // Sends automatically once the capture reports silence or a full buffer.
        LaunchedEffect(capture.silent, capture.full) {
            if (capture.silent || capture.full) {
                voicePaneEnd(scope, ended, listening, capture, context, close, send = true)
            }
        }

        // A null level counts as silence, so the ring rests at its base size before the capture
        // reports anything.
        val level = capture.level ?: 0f
        // Keyed on the level, so the caller is told again each time the value changes rather than
        // once.
        LaunchedEffect(level) { onLevel(level) }
        // A 90 ms tween smooths the jumps between raw level readings so the ring grows and shrinks
        // instead of flickering.
        val pulse = animateFloatAsState(level, animationSpec = tween(90), label = "mic")

        Title(
            when {
                // An unavailable microphone outranks the ended state, so this message stays even
                // after the pane has finished.
                capture.unavailable -> "میکروفون در دسترس نیست"
                ended.value -> "فرستادم؛ جوابش توی نوتیفیکیشن میاد."
                else -> "دارم گوش می\u200cدم…"
            },
        )
        // The hint depends only on permission and does not change once the pane has ended.
        Hint(
            if (!capture.granted) "برای گرفتن صدا، اجازه\u0654 میکروفون رو بده."
            else "بگو چی کار برات بکنم؛ ساکت بشی خودم می\u200cفرستم.",
        )

        // The pulsing mic: a soft ring expands with the live microphone level.
        Box(
            modifier = Modifier.fillMaxWidth().height(96.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .graphicsLayer {
                        // Level 0 gives scale 1.0, where the ring sits hidden behind the 64 dp
                        // button. Level 1 gives 1.6, about 102 dp, which still fits inside the 96
                        // dp-tall row only because scaling does not change the layout size.
                        val s = pulse.value * 0.6f + 1f
                        scaleX = s
                        scaleY = s
                        alpha = 0.35f
                    }
                    .background(PresentTokens.accent, CircleShape),
            )
            // Drawn after the ring inside the same Box, so the solid button stays on top of the
            // translucent halo.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(PresentTokens.accent, CircleShape)
                    .clickable {
                        onMicClick(
                            scope = scope,
                            ended = ended,
                            listening = listening,
                            capture = capture,
                            context = context,
                            close = close,
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(R.drawable.ic_nt_mic),
                    null,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted spacer takes the free width, pushing both buttons to the trailing edge.
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = {
                    onDismissClick(
                        scope = scope,
                        ended = ended,
                        listening = listening,
                        capture = capture,
                        context = context,
                        close = close,
                    )
                },
            ) { Text("نمی‌خوام", color = PresentTokens.textMuted) }
            Button(
                onClick = {
                    onSendClick(
                        scope = scope,
                        ended = ended,
                        listening = listening,
                        capture = capture,
                        context = context,
                        close = close,
                    )
                },
                enabled = !ended.value && capture.granted,
            ) {
                Text("بفرست", color = Color.White)
            }
        }
}

/**
 * The first tap ends and sends. Once ended is true, a further tap only closes the pane.
 */
private fun onMicClick(
    scope: CoroutineScope,
    ended: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    capture: VoiceCapture,
    context: Context,
    close: () -> Unit,
): Unit =
    if (ended.value) close()
    else voicePaneEnd(scope, ended, listening, capture, context, close, send = true)

/**
 * Before the pane ends, this tap stops the capture without sending. Afterwards it just closes.
 */
private fun onDismissClick(
    scope: CoroutineScope,
    ended: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    capture: VoiceCapture,
    context: Context,
    close: () -> Unit,
): Unit =
    if (ended.value) close()
    else voicePaneEnd(scope, ended, listening, capture, context, close, send = false)

/**
 * Unlike the other two handlers this one never checks ended, and relies on the button's enabled
 * condition to block a second send.
 */
private fun onSendClick(
    scope: CoroutineScope,
    ended: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    capture: VoiceCapture,
    context: Context,
    close: () -> Unit,
): Unit =
    voicePaneEnd(scope, ended, listening, capture, context, close, send = true)
