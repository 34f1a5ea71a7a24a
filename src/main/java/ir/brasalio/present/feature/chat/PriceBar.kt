package ir.brasalio.present.feature.chat

/** A product together with a price in toman. */
internal data class PriceBar(val product: ChatProduct, val toman: Long)
