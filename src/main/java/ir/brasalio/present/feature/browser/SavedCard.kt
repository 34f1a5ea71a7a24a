/*
 * Holds a card's number, expiry month and year, and CVV2 as strings.
 */
package ir.brasalio.present.feature.browser

class SavedCard(val number: String, val month: String, val year: String, val cvv2: String)
