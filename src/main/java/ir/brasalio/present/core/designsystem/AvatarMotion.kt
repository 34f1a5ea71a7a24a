/*
 * Pure functions of time that turn an OrbState and a clock into animation values: state weight
 * targets, a wobbling closed outline, blink amounts, gaze offsets, one-off anticipation moves, a
 * bounce and a speech envelope. Nothing is kept between calls, so the same time always yields the
 * same frame. The per-slot choices in wander and antic come from unit, a small integer hash.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Deterministic, time-based motion curves for the mascot avatar: state
 * weights, the wobbling outline, blinks, gaze wander and small one-off moments.
 */
internal object AvatarMotion {

    const val POINTS = 36

    /**
     * Weights are ordered Listening, Thinking, Speaking, Blink; Idle is all zeros, so a pose
     * easing toward it relaxes every state weight.
     */
    fun targets(state: OrbState): FloatArray = when (state) {
        OrbState.Idle -> floatArrayOf(0f, 0f, 0f, 0f)
        OrbState.Listening -> floatArrayOf(1f, 0f, 0f, 0f)
        OrbState.Thinking -> floatArrayOf(0f, 1f, 0f, 0f)
        OrbState.Speaking -> floatArrayOf(0f, 0f, 1f, 0f)
        OrbState.Blink -> floatArrayOf(0f, 0f, 0f, 1f)
    }

    /**
     * Base radius 1 plus three lobe terms; with wobble 1 the deviation is at most 0.06 + 0.03 +
     * 0.052, so r stays within about 0.86..1.14.
     */
    fun radius(theta: Float, t: Float, wobble: Float): Float =
        1f +
            0.060f * cos(3f * theta + 2.2f + sin(0.7f * t) * 0.35f) +
            0.030f * cos(2f * theta - 0.6f + sin(0.53f * t) * 0.5f) +
            (0.040f * wobble + 0.012f) * sin(5f * theta + 1.9f * t)

    /**
     * out must hold at least 2 * POINTS floats as x,y pairs; samples sit every 10°, and turn
     * shifts the lobes round the shape without moving the sample angles.
     */
    fun outline(out: FloatArray, t: Float, wobble: Float, turn: Float, rx: Float, ry: Float) {
        for (i in 0 until POINTS) {
            val a = i * 2 * PI.toFloat() / POINTS
            val r = radius(a - turn, t, wobble)
            out[i * 2] = rx * r * cos(a)
            out[i * 2 + 1] = ry * r * sin(a)
        }
    }

    // Blink start times within a 13.8 s cycle; the last two form a double blink.
    private val BLINKS = floatArrayOf(3.2f, 7.8f, 12.4f, 12.75f)

    /**
     * Each blink lasts 0.16 s and is fully shut at its midpoint, e.g. t = 3.28 gives p = 0.5 and
     * sin(π/2) = 1; a negative t leaves a negative remainder and never blinks.
     */
    fun blink(t: Float): Float {
        val time = t % 13.8f
        var shut = 0f
        for (start in BLINKS) {
            val p = (time - start) / 0.16f
            if (p in 0f..1f) shut = maxOf(shut, sin(PI.toFloat() * p))
        }
        return shut
    }

    // Gaze wander: a deterministic walk between glance points, resting at
    // centre in some slots — computed from time alone.
    fun wander(t: Float): Offset {
        // A new slot starts every 2.7 s; about 35% of slots rest at centre, the rest aim at x in
        // -1..1 and y in -0.6..0.6.
        val slot = (t / 2.7f).toInt()
        if (unit(slot, 1) < 0.35f) return Offset.Zero // this slot rests at centre
        val x = (unit(slot, 2) * 2f - 1f)
        val y = (unit(slot, 3) * 2f - 1f) * 0.6f
        return Offset(x, y)
    }

    // Anticipation: one small moment chosen deterministically for each fixed
    // time slot, written into out as (rotation°, out[1], scale, out[3]).
    const val ANTIC_SLOT = 4.5f

    fun antic(t: Float, out: FloatArray) {
        out.fill(0f)
        out[2] = 1f
        val slot = (t / ANTIC_SLOT).toInt()
        val u = t - slot * ANTIC_SLOT // 0..ANTIC_SLOT
        val pi = PI.toFloat()
        // unit can return exactly 1, which would give 4, so the index is capped at 3.
        when (((unit(slot, 7) * 4f).toInt()).coerceAtMost(3)) {
            0 -> if (u < 1.0f) {
                // Smoothstep eases the full turn in and out over 1 s.
                val k = u * u * (3f - 2f * u)
                out[0] = k * 360f
            } // full turn
            1 -> if (u < 0.9f) {
                out[1] = abs(sin(u * pi / 0.45f)) * 0.14f
            } // two quick pulses
            2 -> if (u < 2.4f) {
                val k = sin(u * pi / 2.4f)
                out[2] = 1f + 0.07f * k
                out[3] = 0.5f * k
            } // slow swell
            else -> if (u < 1.2f) { // damped shake
                out[0] = sin(12f * u) * 9f * (1f - u / 1.2f)
            }
        }
    }

    // Damped oscillation over the 1.6 s following an event.
    fun bounce(since: Float): Float =
        if (since < 0f || since > 1.6f) 0f
        else exp(-5f * since) * cos(18f * since)

    // Deterministic pseudo-random value in 0..1 for an integer and a salt.
    fun unit(n: Int, salt: Int): Float {
        // Int multiplication wraps on overflow; only the low 16 bits are kept, so the result
        // covers 0..1 inclusive in steps of 1/65535.
        var h = n * 374761393 + salt * 668265263
        h = (h xor (h ushr 13)) * 1274126177
        h = h xor (h ushr 16)
        return (h and 0xFFFF) / 65535f
    }

    // Pseudo-syllables for speech: two incommensurate frequencies.
    fun syllables(t: Float): Float =
        (0.5f + 0.5f * sin(t * 11f)) * (0.6f + 0.4f * sin(t * 2.3f))
}
