/*
 * Holds one page of home notes plus a nullable nextBefore value.
 */
package ir.brasalio.present.feature.home

data class HomeNotePage(
    val notes: List<HomeNote>,
    val nextBefore: Long?,
)
