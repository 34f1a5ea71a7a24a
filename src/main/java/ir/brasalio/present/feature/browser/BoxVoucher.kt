/*
 * Immutable value pairing a voucher code with its title and description.
 */
package ir.brasalio.present.feature.browser

data class BoxVoucher(val code: String, val title: String, val about: String)
