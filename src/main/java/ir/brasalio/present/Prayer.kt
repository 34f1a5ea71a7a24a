/*
 * One day's prayer times for a city from the backend: GET api/v1/prayer/times/?city= answers
 * {city, date, times:{sunrise, noon, maghrib, midnight, …}} with each time as "HH:mm".
 */
package ir.brasalio.present

import ir.brasalio.present.core.network.JsonApi

internal class PrayerTimes(val cityDisplay: String, val dateGregorian: String, private val times: Map<String, String>) {
    /** The time under [key], or "" when the answer lacks it. */
    operator fun get(key: String): String = times[key].orEmpty()
}

internal object Prayer {
    suspend fun fetchByCity(city: String): PrayerTimes {
        val json = JsonApi(BuildConfig.API_URL).get("api/v1/prayer/times/", mapOf("city" to city), null)
        val times = json.getJSONObject("times")
        return PrayerTimes(json.optString("city"), json.optString("date"), times.keys().asSequence().associateWith(times::getString))
    }
}
