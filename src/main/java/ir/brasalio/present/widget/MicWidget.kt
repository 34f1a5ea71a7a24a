/*
 * Renders the talk widget as a card whose whole surface opens the app with the "talk" target when
 * tapped. A top-aligned column shows a face image and a title, and a second full-size layer pins a
 * mic badge to a corner. The result of mirror(context) is passed to edge and title, which set the
 * column's horizontal alignment and the title's style.
 */
package ir.brasalio.present.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.Spacer
import androidx.glance.text.Text

/**
 * ویجت "صحبت" - با لمس، اپ را با مقصد «talk» باز می‌کند.
 */
class MicWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // provideContent supplies the composable tree that Glance turns into the widget's remote
        // views whenever this widget is updated.
        provideContent {
            val mirrored = mirror(context)
            // The background image and the tap target cover the whole widget, while the 13 dp
            // padding only insets the children.
            Box(
                GlanceModifier.fillMaxSize()
                    .background(ImageProvider(R.drawable.w_voice_bg))
                    .clickable(open(context, "talk"))
                    .padding(13.dp)
            ) {
                Column(
                    GlanceModifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                    horizontalAlignment = edge(mirrored)
                ) {
                    // The null content description makes accessibility services treat the face
                    // image as decorative.
                    Image(
                        ImageProvider(R.drawable.w_face),
                        null,
                        GlanceModifier.size(46.dp)
                    )
                    Spacer(GlanceModifier.height(6.dp))
                    Text("بگو، گوش می‌دم", style = title(mirrored, 13, White))
                }
                // Children of a Box stack on top of each other, so this full-size layer overlays
                // the column instead of following it. BottomStart puts the badge at the bottom
                // left in left-to-right layouts and at the bottom right in right-to-left ones.
                Box(
                    GlanceModifier.fillMaxSize(),
                    contentAlignment = Alignment.BottomStart
                ) {
                    Box(
                        GlanceModifier
                            .size(34.dp)
                            .background(ImageProvider(R.drawable.w_white_circle)),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            ImageProvider(R.drawable.w_mic_accent),
                            "صحبت با Cupi",
                            GlanceModifier.size(17.dp)
                        )
                    }
                }
            }
        }
    }
}
