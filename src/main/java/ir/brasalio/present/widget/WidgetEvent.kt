package ir.brasalio.present.widget

/** یک رویداد: عنوان + ساعت. */
data class WidgetEvent(val title: String, val time: String)
