/*
 * Receiver that binds TodayWidget so that it can be hosted as an app widget.
 */
package ir.brasalio.present.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** ویجت امروز: حلقهٔ درصد · عنوان بعدی · خط بعدی */
class TodayWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TodayWidget()
}
