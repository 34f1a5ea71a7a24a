/*
 * Functional suspending interface: listen takes a stop predicate and yields a String.
 */
package ir.brasalio.present.feature.browser

fun interface CardListener {
    suspend fun listen(stop: () -> Boolean): String
}
