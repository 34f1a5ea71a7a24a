/*
 * Outcome of a location request: a phone position, or one of three cases without one.
 */
package ir.brasalio.present.feature.browser

/** Answer to a location request. */
sealed interface GeoAnswer {
    /** A position read from the phone. */
    data class Position(val fix: PhoneFix) : GeoAnswer

    data object Wait : GeoAnswer

    data object Denied : GeoAnswer

    data object Fallback : GeoAnswer
}
