/*
 * Persists one WidgetSnapshot as a JSON string in a private preferences file, so that save and
 * load round-trip through toJson and fromJson.
 */
package ir.brasalio.present.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** ذخیرهٔ اسنپ‌شات ویجت‌ها به‌صورت JSON در یک کلید. */
object WidgetStore {
    private fun sp(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("present_widgets", Context.MODE_PRIVATE)

    /**
     * With no stored value, "{}" parses to all-default fields, and any parse failure also yields
     * an empty snapshot.
     */
    fun load(context: Context): WidgetSnapshot = runCatching {
        val raw = sp(context).getString("snapshot", "{}")!!
        WidgetSnapshot.fromJson(JSONObject(raw))
    }.getOrDefault(WidgetSnapshot())

    fun save(context: Context, snapshot: WidgetSnapshot) {
        sp(context).edit().putString("snapshot", snapshot.toJson().toString()).apply()
    }

    fun clear(context: Context) {
        // This removes every key in the file, not just the snapshot.
        sp(context).edit().clear().apply()
    }
}
