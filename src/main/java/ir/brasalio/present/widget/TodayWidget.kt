/*
 * Home-screen widget showing today's ring, labelled with done/total (for example 3/5), above the
 * next title and line from one WidgetSnapshot. Tapping anywhere on it fires the action built by
 * open(context, "cal").
 */
package ir.brasalio.present.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.Text

class TodayWidget : PresentWidget() {
    @Composable
    override fun Body(context: Context, s: WidgetSnapshot) {
        // m is computed once and passed to edge, title and small, so the alignment and both text
        // styles depend on the same value.
        val m = mirror(context)
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(ImageProvider(R.drawable.w_card_bg))
                .clickable(open(context, "cal"))
                .padding(12.dp),
            horizontalAlignment = edge(m),
            verticalAlignment = Alignment.Top
        ) {
            // حلقه‌ی درصد
            Image(
                provider = ImageProvider(ring(context, s.percent, "${s.done}/${s.total}")),
                contentDescription = null,
                modifier = GlanceModifier.size(46.dp)
            )
            Spacer(GlanceModifier.height(4.dp))
            // The fallback replaces only an empty title, and take(16) then shortens the result, so
            // a 20-character title shows its first 16 characters.
            Text(
                text = s.nextTitle.ifEmpty { "امروز آزاده" }.take(16),
                style = title(m, 12),
                maxLines = 1
            )
            // This line is not shortened in code, and maxLines = 1 keeps it to a single row.
            Text(
                text = s.nextLine.ifEmpty { "برنامه‌ای نمونده" },
                style = small(m, 10),
                maxLines = 1
            )
        }
    }
}
