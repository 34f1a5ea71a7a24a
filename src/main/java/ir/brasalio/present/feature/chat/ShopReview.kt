/*
 * One shop review: its text, an optional rate and a buyer flag.
 */
package ir.brasalio.present.feature.chat

data class ShopReview(
    val body: String,
    val rate: Int?,
    val buyer: Boolean,
)
