package ir.brasalio.present.feature.home

import androidx.compose.ui.graphics.Color

/** A path-data shape with optional colours, a stroke width and an opacity. */
data class ArtShape(
    val d: String,
    val fill: Color? = null,
    val to: Color? = null,
    val stroke: Color? = null,
    val width: Float = 2f,
    val opacity: Float = 1f,
)
