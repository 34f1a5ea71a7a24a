/*
 * Renders a Glance app-widget body from a WidgetSnapshot: a full-size padded column on a card
 * background, headed by the snapshot's date, with its upcoming events listed below a small gap.
 */
package ir.brasalio.present.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.Spacer
import androidx.glance.text.Text

/** Today's agenda list: header, then up to three upcoming events or a done message. */
class AgendaWidget : PresentWidget() {
    @Composable
    override fun Body(context: Context, s: WidgetSnapshot) {
        // Computed once so that Header, small and EventRow all receive the same value.
        val m = mirror(context)
        Column(GlanceModifier.fillMaxSize().background(ImageProvider(R.drawable.w_card_bg)).padding(13.dp)) {
            Header(context, m, "برنامهٔ امروز", s.date, "cal")
            Spacer(GlanceModifier.height(6.dp))
            if (s.upcoming.isEmpty()) {
                Text("همهٔ کارهای امروز انجام شد.", style = small(m, 12), modifier = GlanceModifier.fillMaxWidth())
            } else {
                // take(3) caps the rows: with five upcoming events, only the first three are
                // shown, in list order.
                for (ev in s.upcoming.take(3)) EventRow(m, ev)
            }
        }
    }
}
