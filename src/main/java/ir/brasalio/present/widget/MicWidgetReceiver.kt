/*
 * Hands the system's app-widget broadcasts to a MicWidget instance, which Glance then renders and
 * updates.
 */
package ir.brasalio.present.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** گیرندهٔ ویجت صحبت. */
class MicWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MicWidget()
}
