/*
 * Gathers fixed colour, radius, spacing, text size, motion and gradient values into one object
 * whose vals are built once on first access and then read by name; most colours come in Light and
 * Dark pairs.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Design tokens: raw colour, size, text and motion values. */
object PresentTokens {
    // --- colour ------------------------------------------------------------------
    val accent        = Color(0xFF4134E2)
    val lightBackground = Color(0xFFF1F4F6)
    val darkBackground  = Color(0xFF07071C)

    val lightText   = Color(0xFF172430)
    val darkText    = Color(0xFFEDF3F7)
    val lightMuted  = Color(0xFF627385)
    val darkMuted   = Color(0xFFA8B8C8)
    /**
     * DarkComposer has no Light counterpart in this object.
     */
    val darkComposer = Color(0xFF1B2A3B)
    /** Secondary text readable on light and dark pages alike, from quietest to most present. */
    val Dim       = Color(0xFF8593A3)
    val subtle    = Color(0xFF7A8899)
    val textMuted = Color(0xFF6F7F90)

    // --- structure ---------------------------------------------------------------
    val panelRadius    = 28.dp
    val composerRadius = 24.dp
    val shellGutter    = 14.dp
    val composerGutter = 44.dp
    val composerBottom = 30.dp

    // Content text tiers, largest to smallest.
    val headlineSize = 19.sp
    val titleSize    = 15.sp
    val bodySize     = 13.5.sp
    /**
     * Fractional sizes such as 13.5 sp are allowed; sp values scale with the user's font size
     * setting.
     */
    val labelSize    = 12.sp
    val captionSize  = 11.5.sp

    /** Segment animation duration in milliseconds. */
    val segmentDuration = 400
    /**
     * Control points (0.22, 1) and (0.36, 1) make the curve rise steeply and then ease into its
     * end.
     */
    val segmentEasing: CubicBezierEasing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
    /** Page transition duration in milliseconds. */
    val pageDuration    = 650

    // --- page gradients ----------------------------------------------------------
    val lightPage = listOf(Color(0xFFC9D4F2), Color(0xFFDBD3F1), Color(0xFFEED4E6))
    /**
     * Matches LightPage's three-stop length, so the two lists line up stop for stop.
     */
    val darkPage  = listOf(Color(0xFF17284A), Color(0xFF251F45), Color(0xFF35213A))

    /**
     * Single status colours with no Light or Dark variant.
     */
    val ok   = Color(0xFF1F9D63)
    val bad  = Color(0xFFD64545)
    val wait = Color(0xFFB7700A)
    val eventDot = Color(0xFF3B3E9E)
    /** Two-stop colour list for note bars. */
    val noteBars = listOf(Color(0xFF4732C9), Color(0xFFD4A017))
}
