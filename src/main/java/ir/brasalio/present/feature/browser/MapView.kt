package ir.brasalio.present.feature.browser

import androidx.compose.ui.geometry.Offset

/** The map tiles to draw, with tile size, origin and the span they cover. */
private class MapView(
    val tiles: List<Triple<Int, Int, Int>>,
    val tile: Double,
    val originX: Double,
    val originY: Double,
    val from: Offset,
    val to: Offset,
)
