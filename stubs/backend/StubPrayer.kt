/*
 * Stand-in backend, prayer times: GET api/v1/prayer/times/?city= (no sign-in) for a few cities it
 * knows, worked out for today from the sun's place (Tehran method: maghrib at 4.5° and fajr at
 * 17.7° below the horizon, midnight halfway from sunset to fajr); an unknown city is 404.
 */
package stubs.backend

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

internal object Prayers {
    private class City(val name: String, val lat: Double, val lng: Double, val zone: ZoneId)

    private val cities = listOf(
        City("تهران", 35.6892, 51.3890, ZoneId.of("Asia/Tehran")), City("مشهد", 36.2605, 59.6168, ZoneId.of("Asia/Tehran")),
        City("اصفهان", 32.6546, 51.6680, ZoneId.of("Asia/Tehran")), City("شیراز", 29.5918, 52.5837, ZoneId.of("Asia/Tehran")),
        City("تبریز", 38.0800, 46.2919, ZoneId.of("Asia/Tehran")), City("نیویورک", 40.7128, -74.0060, ZoneId.of("America/New_York")),
    )

    private fun rad(d: Double) = Math.toRadians(d)

    fun times(name: String): org.json.JSONObject {
        val city = cities.firstOrNull { it.name == name.trim() } ?: notFound()
        val date = LocalDate.now(city.zone)
        val zone = city.zone.rules.getOffset(date.atTime(12, 0)).totalSeconds / 3600.0
        // The sun at noon of the day: its declination and the equation of time (hours).
        val d = date.toEpochDay() - 10957.0
        val g = rad(357.529 + 0.98560028 * d)
        val q = 280.459 + 0.98564736 * d
        val l = rad(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
        val e = rad(23.439 - 0.00000036 * d)
        val ra = Math.toDegrees(atan2(cos(e) * sin(l), cos(l))) / 15
        val decl = asin(sin(e) * sin(l))
        val eqt = q / 15 - (ra - 24 * floor(ra / 24))
        val noon = 12 + zone - city.lng / 15 - (eqt - 24 * Math.round(eqt / 24))
        // Hours from noon until the sun is [angle] degrees below the horizon.
        fun span(angle: Double) = Math.toDegrees(acos((-sin(rad(angle)) - sin(decl) * sin(rad(city.lat))) / (cos(decl) * cos(rad(city.lat))))) / 15
        val sunset = noon + span(0.833)
        val fajr = noon - span(17.7) + 24
        fun hm(h: Double) = ((h * 60).let { Math.round(it) } % 1440).let { "%02d:%02d".format(it / 60, it % 60) }
        return obj(
            "city" to city.name, "date" to date.toString(),
            "times" to obj("sunrise" to hm(noon - span(0.833)), "noon" to hm(noon), "maghrib" to hm(noon + span(4.5)), "midnight" to hm((sunset + fajr) / 2)),
        )
    }
}
