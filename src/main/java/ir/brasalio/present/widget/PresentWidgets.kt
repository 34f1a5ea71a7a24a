/*
 * Pushes new widget content by storing a snapshot and then redrawing every widget type at once.
 */
package ir.brasalio.present.widget

import android.content.Context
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
        TodayWidget().updateAll(context)
        AgendaWidget().updateAll(context)
        CalendarWidget().updateAll(context)
        MicWidget().updateAll(context)
        PanelWidget().updateAll(context)
    }
}
