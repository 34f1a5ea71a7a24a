/*
 * Holds top and bottom spacing in Dp, both defaulting to zero.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class PageInsets(
    val top: Dp = 0.dp,
    val bottom: Dp = 0.dp,
)
