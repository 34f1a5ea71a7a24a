/*
 * Keeps one boolean flag in a private shared-preferences file: on() reads it and set() writes it,
 * and an unset value reads as true.
 */
package ir.brasalio.present.feature.browser

import android.content.Context

/**
 * On/off switch for the SiteApi capability, kept in shared preferences.
 * Defaults to ON.
 */
object SiteApiSwitch {
    private const val PREFS = "present_site_api"
    private const val KEY = "snapp_api_on"

    fun on(context: Context): Boolean = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY, true)

    fun set(context: Context, on: Boolean) {
        // apply() writes to disk in the background but updates the in-memory value at once, so a
        // later on() call sees the new setting.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, on).apply()
    }
}
