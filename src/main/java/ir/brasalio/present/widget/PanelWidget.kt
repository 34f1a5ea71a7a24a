/*
 * Renders a fixed hint card: two centered lines of text on a dashed background, and a tap anywhere
 * opens the app at the "cal" target. No part of the layout reads state, so every placed instance
 * looks the same.
 */
package ir.brasalio.present.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle

/**
 * ویجت عمومی پنل‌های شخصی.
 * فعلاً فقط یک راهنما نشان می‌دهد و با لمس، اپ را با مقصد «cal» باز می‌کند.
 */
class PanelWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Both alignments are centered, so the two lines stay in the middle of the card at any
            // widget size. The 14 dp padding keeps them away from the dashed edge.
            Column(
                GlanceModifier.fillMaxSize()
                    .background(ImageProvider(R.drawable.w_dashed_bg))
                    .clickable(open(context, "cal"))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The positional TextStyle arguments are color, fontSize and fontWeight. The
                // second line passes no weight, so it uses the default.
                Text(
                    "هر پنل شخصی می‌تونه ویجت بشه",
                    style = TextStyle(TextColor, 12.sp, FontWeight.Bold, textAlign = TextAlign.Center)
                )
                Text(
                    "با دکمهٔ + یه پنل بساز تا اینجا ببینیش",
                    style = TextStyle(Muted, 11.sp, textAlign = TextAlign.Center)
                )
            }
        }
    }
}
