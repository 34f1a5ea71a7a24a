/*
 * Integrates the mascot's per-frame state: step, called once per frame with a rising clock, eases
 * state weights, mic level, mood drives, gaze and heart births toward targets taken from OrbState,
 * MascotTouch and AvatarMotion, then writes time, the only Compose state field, after everything
 * else is updated. Smoothing uses 1 - exp(-dt * rate), which gives the same motion at any frame
 * rate. snap skips that easing and jumps straight to a state's weights.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.exp
import kotlin.math.sin

/**
 * Everything the renderer needs to draw one frame, held in one object so a
 * single recomposition samples a coherent pose. Driven by its inputs (OrbState,
 * touch, optional mic level, time).
 */
internal class AvatarPose {
    val weights = FloatArray(4)
    val antic = floatArrayOf(0f, 0f, 1f, 0f)

    var time by mutableFloatStateOf(1f)
    private var last = -1f

    // Interaction mood, integrated from touch + silence; all 0-1 drives.
    var happy = 0f   // petting or a recent poke
    var dizzy = 0f   // after a flurry of pokes
    var sleepy = 0f  // long idle
    var gazeX = 0f
    var gazeY = 0f

    // Heart particle birth times, spawned one at a time every 0.4 s while petting.
    val heartBirth = FloatArray(4) { -10f }
    private var heartSlot = 0
    private var nextHeart = 0f

    var level = 0f

    fun snap(state: OrbState) {
        AvatarMotion.targets(state).copyInto(weights)
        level = if (state == OrbState.Listening) 0.6f else 0f
    }

    /** One frame of simulation. */
    fun step(t: Float, state: OrbState, measured: Float?, touch: MascotTouch) {
        // The first frame has no elapsed time, and gaps are capped at 0.1 s so a stalled frame
        // cannot jump the easing; a clock that goes backwards gives dt 0.
        val dt = if (last < 0f) 0f else (t - last).coerceIn(0f, 0.1f)
        last = t

        val target = AvatarMotion.targets(state)
        // At 60 fps dt is about 0.0167, giving ease ≈ 0.11 of the remaining distance per frame.
        val ease = 1f - exp(-dt * 7f)
        for (i in weights.indices) weights[i] += (target[i] - weights[i]) * ease

        val wantLevel = if (state == OrbState.Listening)
            measured ?: (0.3f + 0.22f * sin(t * 2.7f) * sin(t * 1.3f))
        else 0f
        // The level rises at rate 22 and falls at 6, so it reacts fast to loudness and decays
        // slowly.
        level += (wantLevel.coerceIn(0f, 1f) - level) * (1f - exp(-dt * (if (wantLevel > level) 22f else 6f)))

        // Any touch or petting resets the idle clock; each new poke also
        // stamps pokeAt.
        val touchGaze = touch.gaze
        val wasSleepy = sleepy > 0.5f
        if (touchGaze != null || touch.petting) lastTouch = t
        if (touch.pokes != seenPokes) {
            seenPokes = touch.pokes
            lastTouch = t
            pokeAt = t
            // Count taps in the rolling 2 s window; four in quick succession
            // and the mascot gets briefly dizzy.
            for (i in 0 until recentPokes.lastIndex) recentPokes[i] = recentPokes[i + 1]
            recentPokes[recentPokes.lastIndex] = t
            if (t - recentPokes[0] < 2.0f) {
                dizzyUntil = t + 1.6f
                recentPokes.fill(-10f)
            }
        }
        val wantSleepy = state == OrbState.Idle && t - lastTouch > SLEEP_AFTER
        // Waking from sleep stamps pokeAt, which briefly raises happy as if poked.
        if (wasSleepy && !wantSleepy) pokeAt = t // wake-up boop
        val k = 1f - exp(-dt * 2f)
        sleepy += ((if (wantSleepy) 1f else 0f) - sleepy) * k
        // A poke makes the mascot happy for 0.9 s unless it is dizzy at that moment.
        happy += ((if (touch.petting || (t - pokeAt < 0.9f && dizzyUntil < t)) 1f else 0f) - happy) * (1f - exp(-dt * 9f))
        dizzy += ((if (t < dizzyUntil) 1f else 0f) - dizzy) * (1f - exp(-dt * 10f))

        // Gaze: follow the touch point when there is one, otherwise wander,
        // unless thinking or asleep.
        val wantGaze = when {
            touchGaze != null -> touchGaze
            // weights[1] is the Thinking weight.
            weights[1] > 0.5f || wantSleepy -> Offset.Zero
            else -> AvatarMotion.wander(t)
        }
        val approach = 1f - exp(-dt * (if (touchGaze != null) 14f else 9f))
        gazeX += (wantGaze.x - gazeX) * approach
        gazeY += (wantGaze.y - gazeY) * approach

        // Hearts are born only while petting.
        if (touch.petting && t >= nextHeart) {
            // heartBirth is a ring of four, so a fifth heart overwrites the oldest.
            heartBirth[heartSlot] = t
            heartSlot = (heartSlot + 1) % heartBirth.size
            nextHeart = t + 0.4f
        }

        AvatarMotion.antic(t, antic)
        time = t
    }

    private var lastTouch = 0f
    /**
     * Starts at -10 so no poke looks recent before the first one.
     */
    var pokeAt = -10f
    private var seenPokes = 0
    private val recentPokes = FloatArray(4) { -10f }
    private var dizzyUntil = -1f


}
