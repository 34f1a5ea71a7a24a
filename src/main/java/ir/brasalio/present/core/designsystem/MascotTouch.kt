/*
 * Holds touch input that outside code writes and AvatarPose reads every frame; only changes in
 * pokes are compared between frames, so poke just increments and never resets.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.ui.geometry.Offset

/**
 * Touch input for the mascot, written by the surface and read by
 * [AvatarPose] each frame: an optional gaze target, whether it is being
 * petted, and a running poke count.
 */
class MascotTouch internal constructor() {
    internal var gaze: Offset? = null

    /** Counts pokes; each change is picked up as a new poke. */
    internal var pokes = 0

    /** Registers one poke. */
    fun poke() { pokes++ }
    internal var petting = false
}
