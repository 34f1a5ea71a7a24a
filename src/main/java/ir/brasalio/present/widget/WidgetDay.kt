package ir.brasalio.present.widget

/** یک روز تقویم: روز هفته، عدد روز، امروز بودن و تعداد نقطه‌های رویداد. */
data class WidgetDay(val weekday: String, val day: String, val today: Boolean, val dots: Int)
