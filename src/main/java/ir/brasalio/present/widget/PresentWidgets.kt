/*
 * Pushes new widget content by storing a snapshot and then redrawing every widget type at once.
 */
package ir.brasalio.present.widget

import android.content.Context
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll

object PresentWidgets {
    /** محتوای جدید را ذخیره کن و همه‌ی ویجت‌ها را یک‌جا بازترسیم کن. */
    suspend fun update(context: Context, snapshot: WidgetSnapshot) {
        // Saving has to come first, because each widget reads the store in provideGlance and never
        // receives this argument.
        WidgetStore.save(context, snapshot)
        refresh(context)
    }

    /** بازترسیم همه‌ی ویجت‌ها با آخرین محتوای ذخیره‌شده. */
    suspend fun refresh(context: Context) {
        // A widget type that is missing from this list is not redrawn by refresh.
        redraw(context, TodayWidget())
        redraw(context, AgendaWidget())
        redraw(context, CalendarWidget())
        redraw(context, MicWidget())
        redraw(context, PanelWidget())
    }

    private val drawn = longPreferencesKey("drawn")

    /** New Glance state first, so that a widget whose session still runs reads the store again. */
    private suspend fun redraw(context: Context, widget: GlanceAppWidget) {
        for (id in GlanceAppWidgetManager(context).getGlanceIds(widget.javaClass)) {
            updateAppWidgetState(context, id) { it[drawn] = (it[drawn] ?: 0L) + 1 }
        }
        widget.updateAll(context)
    }
}
