package ir.brasalio.present.feature.notify

/** True when [hour] (0–23) falls inside the quiet window (23:00–07:00). */
fun inQuietHours(prefs: NotifyPrefs, hour: Int): Boolean =
    prefs.quiet && (hour >= 23 || hour < 7)
