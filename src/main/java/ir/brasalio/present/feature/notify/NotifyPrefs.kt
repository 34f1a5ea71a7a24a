/*
 * Holds the Android-side notification switches and reads and writes them as JSON with snake_case
 * keys. toJson and fromJson use the same key names, and fromJson fills any missing key from a
 * default instance, so a partial or empty object still gives complete prefs. allows maps each
 * NotifyKind to its switch for callers that gate notifications.
 */
package ir.brasalio.present.feature.notify

import org.json.JSONObject

/**
 * Local notification preferences. These gate the **Android-side**
 * notifications only — what shows in the status bar.
 */
data class NotifyPrefs(
    val alwaysOn: Boolean = true,   // 常駐通知 (pinned foreground notification)
    val event: Boolean = true,      // events & tasks
    val ask: Boolean = true,        // short questions
    val result: Boolean = true,     // results
    val lead: Int = 10,             // event reminder lead minutes — one of 5 / 10 / 30
    val sound: Boolean = true,
    val vibrate: Boolean = true,
    val quiet: Boolean = false,     // quiet hours = late night (23:00–07:00)
) {
    fun toJson(): JSONObject = JSONObject()
        .put("always_on", alwaysOn).put("event", event).put("ask", ask)
        .put("result", result).put("lead_minutes", lead)
        .put("sound", sound).put("vibrate", vibrate).put("quiet_hours", quiet)

    /**
     * The when covers every enum value, so a new NotifyKind will not compile until a branch is
     * added here.
     */
    fun allows(kind: NotifyKind): Boolean = when (kind) {
        NotifyKind.Event -> event
        NotifyKind.Ask -> ask
        NotifyKind.Result -> result
    }

    companion object {
        /**
         * These are the only lead values fromJson accepts; any other stored number becomes the
         * default of 10.
         */
        val LEADS = listOf(5, 10, 30)

        /** Missing keys keep their defaults. */
        fun fromJson(j: JSONObject): NotifyPrefs {
            val d = NotifyPrefs()
            // Unknown lead (e.g. a hand-edited 7) snaps to the default.
            val lead = j.optInt("lead_minutes", d.lead)
            return NotifyPrefs(
                alwaysOn = j.optBoolean("always_on", d.alwaysOn),
                event = j.optBoolean("event", d.event),
                ask = j.optBoolean("ask", d.ask),
                result = j.optBoolean("result", d.result),
                lead = if (lead in LEADS) lead else d.lead,
                sound = j.optBoolean("sound", d.sound),
                vibrate = j.optBoolean("vibrate", d.vibrate),
                quiet = j.optBoolean("quiet_hours", d.quiet),
            )
        }
    }
}
