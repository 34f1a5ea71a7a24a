/*
 * Holds one shop's offer, where price and link may be absent.
 */
package ir.brasalio.present.feature.chat

data class ShopOffer(val shop: String, val priceToman: Long?, val url: String?)
