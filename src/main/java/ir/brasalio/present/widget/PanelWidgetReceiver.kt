/*
 * Registers PanelWidget as the Glance widget that this app-widget broadcast receiver serves.
 */
package ir.brasalio.present.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PanelWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PanelWidget()
}
