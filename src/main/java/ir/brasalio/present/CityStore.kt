/*
 * The city the prayer times open on, kept in the present_ui preferences; null until one is saved.
 */
package ir.brasalio.present

import android.content.Context

internal object CityStore {
    class City(val name: String)

    fun load(context: Context): City? =
        context.getSharedPreferences("present_ui", Context.MODE_PRIVATE).getString("city", null)?.let(::City)
}
