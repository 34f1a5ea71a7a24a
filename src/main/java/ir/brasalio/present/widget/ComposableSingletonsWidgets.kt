/*
 * Keeps reusable composable lambdas for the widgets as object fields, so each lambda is built once
 * and the same instance is passed wherever it is used. The lambdas nest. The accent-bar lambda
 * gives the empty lambda to a 3 by 22 dp Box as its content. The badge lambda centers the 17 dp
 * mic image inside a 34 dp white-circle Box. The column-scoped lambda draws the same two centered
 * hint lines that PanelWidget draws inline: bold 12 sp, then 11 sp.
 */
package ir.brasalio.present.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle

/**
 * Fields refer to each other only inside lambda bodies, so each reference is read when a lambda
 * runs, after the object has finished initializing.
 */
object ComposableSingletonsWidgets {
    // Empty content slot for the accent bar
    internal val emptyBarContent: @Composable () -> Unit = {
    }
    
    // Thin vertical accent bar
    internal val accentBar: @Composable () -> Unit = {
        Box(
            GlanceModifier.width(3.dp).height(22.dp).background(Accent),
            content = emptyBarContent
        )
    }
    
    // Mic icon
    internal val micIcon: @Composable () -> Unit = {
        Image(
            ImageProvider(R.drawable.w_mic_accent),
            contentDescription = "صحبت با Cupi",
            GlanceModifier.size(17.dp)
        )
    }
    
    // Mic badge on a white circle
    internal val micBadge: @Composable () -> Unit = {
        Box(
            GlanceModifier
                .size(34.dp)
                .background(ImageProvider(R.drawable.w_white_circle)),
            contentAlignment = Alignment.Center,
            content = micIcon
        )
    }
    
    // Panel widget inner content (Persian text)
    internal val panelHint: @Composable ColumnScope.() -> Unit = {
        Text(
            "هر پنل شخصی می‌تونه ویجت بشه",
            style = TextStyle(
                color = TextColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
        Text(
            "با دکمهٔ + یه پنل بساز تا اینجا ببینیش",
            style = TextStyle(
                color = Muted,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        )
    }
}
