package ir.brasalio.present.feature.notify

/** یک یادآوری زمان‌بندی‌شده: چه چیزی، کی، و در چه زمانی باید شلیک شود. */
data class Reminder(
    val key: String,
    val title: String,
    val startMs: Long,
    val triggerMs: Long,
)
