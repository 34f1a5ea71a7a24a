/*
 * Fixed, fully opaque ARGB colours for drawing the mascot avatar, gathered in one object so body,
 * glow and eyes are all tinted from the same shared tones.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.ui.graphics.Color

/**
 * The mascot's named tones, kept together so any screen can tint the avatar.
 */
object AvatarColors {
    val violet     = Color(0xFF9C6DF2)
    val indigo     = Color(0xFF6E63F4)
    val blue       = Color(0xFF4A5EF2)
    val pink       = Color(0xFFF2A9EE)
    val cyan       = Color(0xFF63E4F5)
    val lavender   = Color(0xFFEDE5FF)
    val glow       = Color(0xFF8E7BFF)
    val eye        = Color(0xFF5541EA)
    val eyeTop     = Color(0xFF7A66F6)
}
