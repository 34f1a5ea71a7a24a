/*
 * Pairs a text label with a boolean up flag for a panel alert.
 */
package ir.brasalio.present.feature.home

data class PanelAlert(val up: Boolean, val label: String)
