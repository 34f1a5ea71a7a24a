package ir.brasalio.present.feature.notify

/** یک رویداد (برای حساب کردن زمان یادآوری‌ها). */
data class ReminderEvent(val title: String, val startMs: Long)
