/*
 * Turns a stream of sound levels into one end-of-turn signal: feed is called once per audio buffer
 * with its level and length in milliseconds, and returns true when the turn is over. Before speech
 * is confirmed, an adaptive noise floor can raise the arming level. reset puts every counter and
 * the floor back to their starting values between turns.
 */
package ir.brasalio.present.feature.chat

import kotlin.ranges.coerceAtMost

/**
 * Decides when the talker has actually finished, from the sound level.
 *
 * Speech counts as heard once the level stays at or above the arming
 * threshold for speechConfirmMillis. Until then, the turn ends only if no
 * loud stretch is in progress and the quiet time so far reaches the silence
 * window. After speech is heard, the turn ends once the level has stayed
 * below the low threshold for the silence window.
 */
class SilenceDetector(
    private val silenceMillis: Long = 3_500L,
    private val speechLevel: Float = 0.025f,
    private val quietLevel: Float = 0.015f,
    private val speechConfirmMillis: Long = 300L,
    private val adaptiveThresholdEnabled: Boolean = true,
) {
    var speechHeard = false
        private set
    private var quietAccumulated = 0L
    private var loudAccumulated = 0L
    private var silentAccumulated = 0L
    /**
     * Starts at the lower of quietLevel and speechLevel/1.8; with the defaults that is min(0.015,
     * 0.0139) ≈ 0.0139.
     */
    private var noiseFloor = minOf(quietLevel, speechLevel / 1.8f)

    /** Returns true once the talker has been silent long enough to finish. */
    fun feed(level: Float, bufferMillis: Long): Boolean {
        if (!speechHeard) {
            val armLevel = if (adaptiveThresholdEnabled) {
                // With the default starting floor, max(0.025, 0.0139 × 1.8 = 0.025) gives 0.025; a
                // noisier room raises it, but never above 0.05.
                maxOf(speechLevel, noiseFloor * 1.8f).coerceAtMost(0.05f)
            } else {
                speechLevel
            }
            if (adaptiveThresholdEnabled && level < armLevel) {
                // Room tone, not voice: let the threshold follow quiet rooms and
                // stay high when ambient noise gets loud (never below the old gate).
                val rate = if (level > noiseFloor) 0.06f else 0.20f
                // Only levels below the arming level move the floor, so voice never raises it; the
                // floor rises at 6% per buffer and falls at 20%.
                noiseFloor += (level - noiseFloor) * rate
            }
            if (level >= armLevel) {
                loudAccumulated += bufferMillis
            } else {
                // Any quiet buffer breaks the loud run, so the confirm time must be one unbroken
                // stretch.
                loudAccumulated = 0L
                silentAccumulated += bufferMillis
            }
            // Arm after a short confirm window so a brief transient doesn't arm it.
            if (loudAccumulated >= speechConfirmMillis) {
                speechHeard = true
                quietAccumulated = 0L
            }
        } else {
            when {
                level >= speechLevel -> quietAccumulated = 0L
                level < quietLevel -> quietAccumulated += bufferMillis
                // Between quiet and speech: neither building nor threatening.
            }
        }

        // Before speech, silentAccumulated is never cleared, so it counts all quiet time since
        // reset rather than one unbroken stretch.
        return if (speechHeard) quietAccumulated >= silenceMillis
        else loudAccumulated == 0L && silentAccumulated >= silenceMillis
    }

    fun reset() {
        speechHeard = false
        quietAccumulated = 0L
        loudAccumulated = 0L
        silentAccumulated = 0L
        noiseFloor = minOf(quietLevel, speechLevel / 1.8f)
    }
}
