/*
 * Base class for the app's Glance widgets, where every subclass renders the same WidgetSnapshot
 * read from WidgetStore.
 */
package ir.brasalio.present.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent

/**
 * زیرکلاس فقط بدنهٔ Compose را می‌دهد؛ `provideGlance` آخرین محتوای ذخیره‌شده را
 * بارگذاری می‌کند و بدنه را با آن می‌سازد.
 */
abstract class PresentWidget : GlanceAppWidget() {

    abstract @Composable fun Body(context: Context, s: WidgetSnapshot)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The snapshot is read once before provideContent, so newer data reaches the widget only
        // through another provideGlance run, such as the one updateAll triggers.
        val snap = WidgetStore.load(context)
        provideContent { Body(context, snap) }
    }
}
