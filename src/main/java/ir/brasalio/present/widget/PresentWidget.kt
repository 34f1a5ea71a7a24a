/*
 * Base class for the app's Glance widgets, where every subclass renders the same WidgetSnapshot
 * read from WidgetStore.
 */
package ir.brasalio.present.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState

/**
 * زیرکلاس فقط بدنهٔ Compose را می‌دهد؛ `provideGlance` آخرین محتوای ذخیره‌شده را
 * بارگذاری می‌کند و بدنه را با آن می‌سازد.
 */
abstract class PresentWidget : GlanceAppWidget() {

    abstract @Composable fun Body(context: Context, s: WidgetSnapshot)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // A running session does not run provideGlance again on updateAll: the snapshot is read
        // again whenever PresentWidgets.refresh gives the widget new Glance state.
        provideContent {
            val snap = remember(currentState<Preferences>()) { WidgetStore.load(context) }
            Body(context, snap)
        }
    }
}
