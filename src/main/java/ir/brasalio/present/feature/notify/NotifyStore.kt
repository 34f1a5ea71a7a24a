/*
 * Keeps notification settings, planned reminders, fired reminder keys, per-task state strings and
 * events in one private SharedPreferences file, each list or map stored as JSON text under its own
 * key. Reads never throw: when stored text fails to parse they fall back to NotifyPrefs(), an
 * empty list or null. Writes use apply(), which updates the in-memory values at once and writes to
 * disk later, so a read right after a write in the same process sees the new value.
 */
package ir.brasalio.present.feature.notify

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * محل ذخیرهٔ تنظیمات اعلان، یادآوری‌های زمان‌بندی‌شده، و وضعیت تسک‌ها —
 * همه داخل فایل تنظیمات محلی اپ.
 */
class NotifyStore(context: Context) {

    /**
     * Every instance opens the same file through the application context, so a fresh NotifyStore
     * can be created wherever a Context exists.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("present_notify", Context.MODE_PRIVATE)

    fun prefs(): NotifyPrefs = try {
        // A missing entry parses as an empty object; any failure in parsing or fromJson falls
        // through to the default prefs.
        NotifyPrefs.fromJson(JSONObject(sp.getString("prefs", "{}")!!))
    } catch (_: Throwable) {
        NotifyPrefs()
    }

    /**
     * prefs() returns defaults both when nothing is saved and when parsing fails, so this is the
     * only way to tell whether prefs were ever saved.
     */
    fun hasSavedPrefs(): Boolean = sp.contains("prefs")

    /** نمایش در پنل اعلان‌ها (پیش‌فرض: روشن). */
    var inShade: Boolean
        get() = sp.getBoolean("in_shade", true)
        set(value) = sp.edit().putBoolean("in_shade", value).apply()

    fun save(p: NotifyPrefs) {
        sp.edit().putString("prefs", p.toJson().toString()).apply()
    }

    /** یادآوری‌های زمان‌بندی‌شده (کلید، عنوان، زمان شروع و زمان شلیک به میلی‌ثانیه). */
    var planned: List<Reminder>
        get() = try {
            val a = JSONArray(sp.getString("planned", "[]"))
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                // A missing field or wrong type throws, which turns the whole list into an empty
                // one rather than skipping that entry.
                Reminder(o.getString("key"), o.getString("title"), o.getLong("start"), o.getLong("at"))
            }
        } catch (_: Throwable) {
            emptyList()
        }
        set(value) {
            sp.edit().putString(
                "planned",
                JSONArray(value.map { JSONObject().put("key", it.key).put("title", it.title).put("start", it.startMs).put("at", it.triggerMs) }).toString(),
            ).apply()
        }

    /** یادآوری‌هایی که یک‌بار شلیک شده‌اند (جلوگیری از تکرار). */
    fun fired(): Set<String> = sp.getStringSet("fired", emptySet()) ?: emptySet()

    /**
     * Set plus appends the new key last, so takeLast(200) always keeps it; with 200 keys stored,
     * adding one more drops one older key.
     */
    fun markFired(key: String) {
        // نگه داشتن یک صف نسبتاً کوچک تا مجموعه بی‌نهایت بزرگ نشود.
        sp.edit().putStringSet("fired", (fired() + key).toList().takeLast(200).toSet()).apply()
    }

    /** وضعیت تسک‌ها به تفکیک شناسه؛ null یعنی چیزی ذخیره نشده یا خواندنش شکست خورده. */
    var taskStates: Map<Long, String>?
        get() {
            val s = sp.getString("tasks", null) ?: return null
            return try {
                val o = JSONObject(s)
                // Keys are stored as decimal strings; a key that fails toLong makes the whole map
                // read as null.
                o.keys().asSequence().associate { it.toLong() to o.getString(it) }
            } catch (_: Throwable) {
                null
            }
        }
        set(value) {
            val edit = sp.edit()
            // Null removes the entry so the getter returns null again, while an empty map is
            // stored as "{}" and reads back as an empty map.
            if (value == null) edit.remove("tasks") else edit.putString("tasks", JSONObject(value.mapKeys { it.key.toString() }).toString())
            edit.apply()
        }

    /** رویدادهای ذخیره‌شده (عنوان + زمان شروع). */
    var events: List<ReminderEvent>
        get() = try {
            val a = JSONArray(sp.getString("events", "[]"))
            (0 until a.length()).map { val o = a.getJSONObject(it); ReminderEvent(o.getString("t"), o.getLong("s")) }
        } catch (_: Throwable) {
            emptyList()
        }
        set(value) {
            sp.edit().putString("events", JSONArray(value.map { JSONObject().put("t", it.title).put("s", it.startMs) }).toString()).apply()
        }
}
