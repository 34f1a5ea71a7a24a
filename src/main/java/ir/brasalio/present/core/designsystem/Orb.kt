/*
 * Draws an animated mascot orb as one Spacer whose draw-cache block paints a gradient blob body, a
 * drifting highlight fold, eyes, sleep Z's and rising hearts. A LaunchedEffect steps a shared
 * AvatarPose once per frame with elapsed seconds, the latest state, the level and the touch input.
 * The draw block reads that pose's weights, time and other fields to derive every shape, or snaps
 * the pose onto the given state when animation is off. Paths, brushes and a point buffer are built
 * once per cache pass, and the zee, heart and blob helpers rewrite them in place on each draw.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The mascot orb: a soft blob body with eyes, driven each frame by an [AvatarPose].
 *
 * @param animate animate from a live frame clock (false freezes onto [state] — previews/tests)
 * @param level level ∈ 0..1, read live at pose-step time rather than as a recomposition input
 * @param touch touch input handed to the pose on every step
 */
@Composable
fun VoiceOrb(
    state: OrbState,
    modifier: Modifier = Modifier,
    diameter: Dp = 40.dp,
    animate: Boolean = true,
    level: () -> Float? = { 0f },
    touch: MascotTouch = NoTouch,
) {
    // Null while animating; otherwise it holds the state that the draw block snaps the pose onto
    // on every draw.
    val frozen = if (animate) null else state
    // Remembered so the pose keeps its accumulated values across recompositions; the frame loop
    // writes it and the draw block reads it.
    val pose = remember { AvatarPose() }

    // Lets the long-running loop see the newest state without restarting the effect each time
    // state changes.
    val liveState = androidx.compose.runtime.rememberUpdatedState(state)
    // The level is read at pose-step time, not as a composition parameter.
    val liveLevel = androidx.compose.runtime.rememberUpdatedState(level)
    // The touch object likewise, so a new one reaches the running loop.
    val liveTouch = androidx.compose.runtime.rememberUpdatedState(touch)
    // Keyed on animate only, so switching it off cancels the frame loop and switching it on
    // restarts timing from zero.
    androidx.compose.runtime.LaunchedEffect(animate) {
        if (animate) {
            // The first frame's timestamp becomes the zero point, so t starts near 0.
            val t0 = androidx.compose.runtime.withFrameNanos { it }
            while (true) {
                androidx.compose.runtime.withFrameNanos { frame ->
                    // Elapsed seconds since the first frame, wrapped every hour.
                    val t = ((frame - t0) % 3_600_000_000_000L) / 1e9f
                    // Example: a frame 2.5e9 ns after t0 gives t = 2.5 s; level is invoked here,
                    // once per frame, so its latest value reaches the pose.
                    pose.step(t, liveState.value, liveLevel.value(), liveTouch.value)
                }
            }
        }
    }

    // Read during composition and captured by the cache block, where it picks the glow's inner
    // alpha.
    val presentDark = LocalPresentDark.current
    Spacer(
        modifier
            .size(diameter)
            .testTag("orb-${state.name}")
            .drawWithCache {
                // All geometry scales with the shorter side s around the centre c, so the orb
                // stays round inside non-square bounds.
                val s = min(this.size.width, this.size.height)
                val c = Offset(this.size.width / 2f, this.size.height / 2f)

                // Paths, brushes and strokes are built once per cache pass; the draw block
                // below only rewrites the pooled paths and point buffer.
                val blobPath = Path()
                val foldPath = Path()
                val heartPath = Path()
                val zeePath = Path()
                // Three percent of s with a 1.5 px floor; at s = 40 px, 1.2 px is raised to 1.5
                // px.
                val zeeStroke = Stroke(max(1.5f, s * 0.03f), cap = StrokeCap.Round, join = StrokeJoin.Round)
                // The body contour and the fold contour both write into this buffer, so the body
                // path must be built before the fold overwrites it.
                val pts = FloatArray(72) // 36 outline points (x,y pairs), rewritten in place
                val bodyBrush = Brush.linearGradient(
                    listOf(AvatarColors.violet, AvatarColors.indigo, AvatarColors.blue),
                    start = c + Offset(-0.46f * s, -0.34f * s),
                    end = c + Offset(0.46f * s, 0.02f * s),
                )
                val pinkBrush = Brush.radialGradient(
                    listOf(AvatarColors.pink.copy(alpha = 0.90f), Color.Transparent),
                    center = c + Offset(-0.34f * s, 0.06f * s), radius = 0.30f * s,
                )
                val cyanBrush = Brush.radialGradient(
                    listOf(AvatarColors.cyan, AvatarColors.cyan.copy(alpha = 0f)),
                    center = c + Offset(0f, 0.37f * s), radius = 0.34f * s,
                )
                val coreBrush = Brush.radialGradient(
                    listOf(Color.White, AvatarColors.lavender.copy(alpha = 0.85f), AvatarColors.lavender.copy(alpha = 0f)),
                    center = c + Offset(0.01f * s, 0.06f * s), radius = 0.31f * s,
                )
                // The inner glow is stronger in dark presentation (0.75) than in light (0.45).
                val glowBrush = Brush.radialGradient(
                    listOf(
                        AvatarColors.glow.copy(alpha = if (presentDark) 0.75f else 0.45f),
                        AvatarColors.cyan.copy(alpha = 0.18f),
                        Color.Transparent,
                    ),
                    center = c + Offset(0f, 0.04f * s), radius = 0.5f * s,
                )
                val sheenBrush = Brush.linearGradient(
                    listOf(Color.White, AvatarColors.pink, AvatarColors.cyan, Color.White),
                    start = c + Offset(-0.4f * s, -0.4f * s), end = c + Offset(0.4f * s, 0.4f * s),
                )
                // Eye fill gradient, built once and shared by both eyes.
                val eyeV = Brush.verticalGradient(
                    listOf(AvatarColors.eyeTop, AvatarColors.eye),
                )
                // Outline and fold strokes depend on size only.
                val outlineStroke = Stroke(max(1f, s * 0.01f))
                val sheenStroke = Stroke(max(1f, s * 0.014f))

                // Everything above is reused across draws; this block runs on each draw and only
                // rewrites the pooled paths and buffer.
                onDrawBehind {
                    // In frozen mode the pose is forced to the given state before anything is
                    // read.
                    frozen?.let { pose.snap(it) }
                    val t = pose.time
                    // Weights are indexed by the LISTEN, THINK, SPEAK and CLOSED constants at the
                    // end of the file.
                    val wL = pose.weights[LISTEN]
                    val wT = pose.weights[THINK]
                    val wS = pose.weights[SPEAK]
                    val smile = pose.happy
                    val sleepy = pose.sleepy
                    val dizzy = pose.dizzy

                    // Lids close with the closed channel, with sleepiness, or with an idle blink.
                    val blink = max(
                        max(pose.weights[CLOSED], 0.85f * sleepy),
                        (1f - wL - wT - wS).coerceIn(0f, 1f) *
                            AvatarMotion.blink(t) * (1f - smile),
                    )

                    // Voice articulation while speaking.
                    val mouth = wS * AvatarMotion.syllables(t)
                    // Breathing period is 4.8 s when awake and stretches to 7.8 s at full
                    // sleepiness; idle swings between -1 and 1.
                    val idle = sin(t * 2f * PI.toFloat() / (4.8f + sleepy * 3f)) // breathing
                    // The bounce curve is evaluated at the time since the last poke.
                    val bounce = AvatarMotion.bounce(t - pose.pokeAt)
                    // Breathing alone keeps the scale between 0.98 and 1.02.
                    val breathe = 1f + idle * 0.020f
                    // Example: full listening at level 0.5 with no mouth or smile adds 0.04, so
                    // with idle at 0 scaleW is 1.04.
                    val reaction = 0.08f * wL * pose.level + 0.04f * mouth + smile * 0.03f
                    val scaleW = breathe + reaction

                    // Outline wobble from level, state weights and dizziness.
                    val wobble = min(1f, pose.level * wL + wT * 0.5f + wS * 0.4f + dizzy * 0.5f)

                    // Glow behind the body, dimmed while sleepy.
                    drawCircle(glowBrush, 0.5f * s, c, alpha = ((0.7f + wL * 0.6f * pose.level + wT * 0.3f + mouth * 0.4f + idle * 0.3f * (1f - wL)) * (1f - sleepy * 0.45f)).coerceIn(0f, 1f))

                    // antic slots 0 to 3 drive tilt, lift, shrink and squint; each is weighted by
                    // wT so it vanishes when not thinking.
                    val thinkTilt = pose.antic[0] * wT
                    val thinkSquint = pose.antic[3] * wT
                    withTransform({
                        // A positive antic[1] moves the whole orb up by that fraction of s.
                        translate(top = -pose.antic[1] * s * wT)
                        // Blends from 1 toward antic[2]: wT = 0.5 with antic[2] = 0.8 gives 0.9.
                        val thinkShrink = (1f - wT) + wT * pose.antic[2]
                        // Bounce stretches the orb wide and short, scaled further while thinking.
                        scale(
                            scaleX = (1f + bounce * 0.09f) * thinkShrink,
                            scaleY = (1f - bounce * 0.12f) * thinkShrink,
                            pivot = c,
                        )
                        // Thinking tilt plus a dizzy sway.
                        rotate(
                            degrees = thinkTilt + sin(t * 14f) * 7f * dizzy,
                            pivot = c,
                        )
                    }) {
                        // Soft body: contour regenerated into the pooled `pts` buffer.
                        AvatarMotion.outline(pts, t, wobble, 0f, 0.44f * s * scaleW, ((scaleW - 1f) * 0.6f + 1f) * (0.36f * s))
                        // The same body path takes four layered fills in order (base gradient,
                        // pink, cyan, core) and then a faint white outline.
                        blob(blobPath, pts, c)
                        drawPath(blobPath, bodyBrush)
                        drawPath(blobPath, pinkBrush)
                        drawPath(blobPath, cyanBrush)
                        drawPath(blobPath, coreBrush)
                        drawPath(blobPath, Color.White, alpha = 0.55f, style = outlineStroke)

                        // Drifting highlight fold on a second, phase-shifted contour.
                        run {
                            // Running 1.3 times faster with a 4 s offset keeps the fold's wobble
                            // out of step with the body.
                            val ft = t * 1.3f + 4f
                            // The fourth argument is a phase that drifts with time, faster while
                            // thinking; this call overwrites the body points in pts.
                            AvatarMotion.outline(
                                pts, ft, wobble,
                                t * (0.1f + wT * 0.45f) + 0.35f,
                                0.455f * s * scaleW, 0.38f * s * scaleW,
                            )
                            blob(foldPath, pts, c)
                            drawPath(foldPath, Color.White, alpha = 0.10f)
                            drawPath(foldPath, sheenBrush, alpha = 0.65f, style = sheenStroke)
                        }

                        // Eyes: vertical position follows thinking and the vertical gaze.
                        val eyeY = c.y + (0.035f - wT * 0.02f) * s +
                            pose.gazeY * 0.02f * s
                        // Horizontal glance: a thinking sway (reduced by squinting), the gaze,
                        // and a dizzy jitter.
                        val gaze = (1f - thinkSquint) * wT * sin(t * 2.6f) * 0.05f * s +
                            pose.gazeX * 0.032f * s +
                            cos(12f * t) * dizzy * 0.03f * s
                        // Eyes widen and flatten as they close; squinting, speaking and
                        // listening change their height.
                        val eyeW = 0.066f * s * (1f + 0.9f * blink)
                        // At a full blink the eye is 1.9 times wider and only 18 percent as tall,
                        // so it reads as a closed slit.
                        val eyeH = 0.15f * s * (1f - 0.82f * blink) *
                            (1f - thinkSquint * 0.5f) * (1f - mouth * 0.18f) * (1f + wL * 0.12f * pose.level)
                        // -1 is the left eye and 1 the right; the gaze offset shifts both
                        // together.
                        for (side in listOf(-1f, 1f)) {
                            val ex = c.x + side * 0.095f * s + gaze
                            // Height falls to zero as smile reaches 1, and dizziness makes each
                            // eye pulse out of phase with the other.
                            val eh = (1f + dizzy * 0.4f * sin(18f * t + side * 1.6f)) * eyeH * (1f - smile)
                            // Past 0.98 the round eye is almost invisible, so it is skipped.
                            if (smile < 0.98f) {
                                // Rounded gradient eye, fading out as the smile takes over.
                                drawRoundRect(
                                    brush = eyeV,
                                    topLeft = Offset(ex - eyeW / 2f, eyeY - eh / 2f),
                                    size = Size(eyeW, eh),
                                    cornerRadius = CornerRadius(min(eyeW, eh) / 2f),
                                    alpha = 1f - smile,
                                )
                            }
                            // Smiling — closed happy-arc eyes + blush.
                            if (smile > 0.02f) {
                                // In Compose's clockwise angles, 205° to 335° spans the top of the
                                // oval, giving an upward curved eye.
                                drawArc(
                                    color = AvatarColors.eye,
                                    startAngle = 205f, sweepAngle = 130f, useCenter = false,
                                    topLeft = Offset(ex - 0.05f * s, eyeY - 0.025f * s),
                                    size = Size(0.10f * s, 0.09f * s),
                                    alpha = smile,
                                    style = Stroke(max(1.5f, 0.034f * s), cap = StrokeCap.Round),
                                )
                            }
                            if (smile > 0.02f) {
                                // Blush ovals sit further out than the eyes (±0.20 s) and just
                                // below the eye line.
                                drawOval(
                                    color = AvatarColors.pink,
                                    topLeft = Offset(c.x + side * 0.20f * s - 0.045f * s, eyeY + 0.07f * s),
                                    size = Size(0.09f * s, 0.05f * s),
                                    alpha = smile * 0.6f,
                                )
                            }
                        }
                    }

                    // Sleep — three rising Z's drawn through the pooled `zeePath`.
                    if (sleepy > 0.02f) {
                        // Drawn outside the transform, so the Z's neither tilt nor bounce with the
                        // body.
                        for (k in 0 until 3) {
                            // Each Z is a third of a 3 s cycle apart: at t = 1.5 and k = 1, p is
                            // 0.5 + 0.333 = 0.833.
                            val p = ((t / 3f) + k / 3f) % 1f
                            val zx = c.x + 0.2f * s + p * 0.1f * s
                            val zy = c.y - 0.28f * s - p * 0.22f * s
                            val zs = (0.06f + p * 0.06f) * s
                            zee(zeePath, zx, zy, zs)
                            // sin(πp) is zero at both ends of the cycle, so each Z fades in and
                            // out as it rises.
                            drawPath(
                                zeePath, AvatarColors.glow,
                                alpha = 0.9f * sleepy * sin(p * PI.toFloat()),
                                style = zeeStroke,
                            )
                        }
                    }

                    // Hearts rise and fade over HEART_LIFE seconds, alternating sides.
                    for (i in pose.heartBirth.indices) {
                        // Hearts born in the future or older than HEART_LIFE are skipped.
                        val age = t - pose.heartBirth[i]
                        if (age < 0f || age > HEART_LIFE) continue
                        val p = age / HEART_LIFE
                        // Even slots rise on the right and odd slots on the left, drifting outward
                        // as p grows.
                        val hx = c.x + (if (i % 2 == 0) 1 else -1) * (0.32f + p * 0.12f) * s
                        val hy = c.y - (0.28f + p * 0.22f) * s
                        // A heart shrinks to 70 percent of its starting size by the end of its
                        // life.
                        heart(heartPath, hx, hy, (0.06f * s) * (1f - p * 0.3f))
                        drawPath(heartPath, AvatarColors.pink, alpha = 0.95f * (1f - p))
                    }
                }
            },
    )
}

/** A "Z" glyph (z stroke) reused as one shared path for all sleep letters. */
private fun zee(into: Path, x: Float, y: Float, size: Float) {
    // rewind clears the shape but keeps the path object, so the single shared path is reused for
    // every letter.
    into.rewind()
    // Top bar, diagonal back to the left, then bottom bar; the path stays open because it is only
    // stroked.
    into.moveTo(x, y)
    into.lineTo(x + size, y)
    into.lineTo(x, y + size)
    into.lineTo(x + size, y + size)
}

/** A heart glyph centred at ([cx], [cy]), rewound so one shared path is redrawn per heart. */
private fun heart(into: Path, cx: Float, cy: Float, size: Float) {
    into.rewind()
    val w = size
    val h = size
    // Starts at the bottom tip; two mirrored cubics form the lobes and meet at the top notch, 0.35
    // size above the centre.
    into.moveTo(cx, cy + h * 0.9f)
    into.cubicTo(cx - w * 1.4f, cy + h * 0.1f, cx - w * 0.9f, cy - h, cx, cy - h * 0.35f)
    into.cubicTo(cx + w * 0.9f, cy - h, cx + w * 1.4f, cy + h * 0.1f, cx, cy + h * 0.9f)
    into.close()
}

/** Rebuild [into] as a closed quadratic-midpoint blob from interleaved (x,y) [pts]. */
private fun blob(into: Path, pts: FloatArray, c: Offset) {
    into.rewind()
    // px and py wrap the index, so i + 1 at the last point returns to point 0.
    val n = pts.size / 2
    fun px(i: Int) = c.x + pts[(i % n) * 2]
    fun py(i: Int) = c.y + pts[(i % n) * 2 + 1]
    // Starting at the midpoint between the last and first points lets the final curve close
    // without a corner.
    into.moveTo((px(n - 1) + px(0)) / 2f, (py(n - 1) + py(0)) / 2f)
    for (i in 0 until n) {
        // Each point acts as a control point and the curve runs from midpoint to midpoint, giving
        // a smooth closed outline inside the point polygon.
        into.quadraticTo(px(i), py(i), (px(i) + px(i + 1)) / 2f, (py(i) + py(i + 1)) / 2f)
    }
    into.close()
}

/**
 * One shared default instance, so callers that pass no touch all get the same object.
 */
private val NoTouch = MascotTouch()
/**
 * Indices into pose.weights for the listen, think, speak and closed channels.
 */
private const val LISTEN = 0
private const val THINK = 1
private const val SPEAK = 2
private const val CLOSED = 3
internal const val SLEEP_AFTER = 45f
/**
 * Heart lifetime in seconds; it bounds the visible age and sets the 0 to 1 progress p.
 */
private const val HEART_LIFE = 1.1f
