/*
 * Renders a Glance widget card from a WidgetSnapshot: a header, a row of day cells, up to three
 * upcoming events and a note row pushed to the bottom. Body reads the mirror flag once and passes
 * it to every helper that sets text style, ordering or alignment, so all sections follow the same
 * direction. The two parts of the note row are local composable lambdas, so their order can be
 * swapped without repeating their layout.
 */
package ir.brasalio.present.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import kotlin.ranges.coerceIn

/** Calendar widget: week strip, upcoming events and a note row; mirrors its layout when [mirror] says so. */
class CalendarWidget : PresentWidget() {

    @Composable
    override fun Body(context: Context, s: WidgetSnapshot) {
        val mirrored = mirror(context)
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(ImageProvider(R.drawable.w_card_bg))
                .padding(13.dp)
        ) {
            // Uses s.date when s.month is empty. The subtitle is a fixed empty-state text when
            // nextTitle is empty; otherwise it is nextTitle cut to 22 characters, so a
            // 30-character title keeps its first 22.
            Header(context, mirrored, s.month.ifEmpty { s.date },
                if (s.nextTitle.isEmpty()) "برنامه\u200cای در راه نیست" else "بعدی: ${s.nextTitle.take(22)}",
                "cal")

            Spacer(modifier = GlanceModifier.height(8.dp))

            Row(modifier = GlanceModifier.fillMaxWidth()) {
                for (d in rtl(s.week, mirrored)) {
                    // Each cell has defaultWeight, so the week's cells share the row width
                    // equally. Only the today cell gets the highlight background, and its texts
                    // switch to White.
                    Column(
                        modifier = GlanceModifier.defaultWeight()
                            .then(if (d.today)
                                GlanceModifier.background(ImageProvider(R.drawable.w_today_bg))
                            else GlanceModifier)
                            .padding(vertical = 5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(d.weekday, style = TextStyle(
                            color = if (d.today) White else Muted,
                            fontSize = 10.sp, textAlign = TextAlign.Center))
                        Text(d.day, style = TextStyle(
                            color = if (d.today) White else TextColor,
                            fontSize = 12.sp, fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center))
                        // up to 2 dot markers
                        val dots = "•".repeat(d.dots.coerceIn(0, 2))
                        // The clamp turns d.dots = 5 into two dots. A zero or negative count
                        // becomes an empty string, but the Text is still emitted.
                        Text(dots, style = TextStyle(
                            color = if (d.today) White else Accent,
                            fontSize = 8.sp, textAlign = TextAlign.Center))
                    }
                }
            }

            Spacer(modifier = GlanceModifier.height(6.dp))
            // With no upcoming events, one fixed message replaces the list.
            if (s.upcoming.isEmpty()) {
                Text("همه\u0654 کارهای امروز انجام شد.",
                    modifier = GlanceModifier.fillMaxWidth(), style = small(mirrored, 12))
            } else {
                // Only the first three events are drawn, however long the list is.
                for (e in s.upcoming.take(3)) EventRow(mirrored, e)
            }

            // Note row pinned at the bottom
            Spacer(modifier = GlanceModifier.defaultWeight())
            Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // This is a RowScope lambda because defaultWeight needs the row scope; it fills
                // whatever width the add button leaves. With an empty noteTitle the column has no
                // text but stays clickable.
                val note: @Composable RowScope.() -> Unit = {
                    Column(modifier = GlanceModifier.defaultWeight().clickable(open(context, "note")),
                        horizontalAlignment = edge(mirrored)) {
                        if (s.noteTitle.isNotEmpty()) {
                            Text(s.noteTitle.take(26), style = title(mirrored, 12), maxLines = 1)
                            Text(s.notePreview.take(44), style = small(mirrored, 10), maxLines = 1)
                        }
                    }
                }
                val add: @Composable () -> Unit = {
                    Text("+ یادداشت",
                        modifier = GlanceModifier.clickable(open(context, "note")).padding(6.dp),
                        style = TextStyle(color = Accent, fontSize = 11.sp, fontWeight = FontWeight.Medium))
                }
                // When mirrored, the add button comes first. Both parts open the same "note"
                // target.
                if (mirrored) { add(); note() } else { note(); add() }
            }
        }
    }
}
