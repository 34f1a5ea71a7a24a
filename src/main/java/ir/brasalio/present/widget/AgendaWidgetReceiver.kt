/*
 * Registers AgendaWidget as the Glance widget this app-widget receiver hosts and updates.
 */
package ir.brasalio.present.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class AgendaWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AgendaWidget()
}
