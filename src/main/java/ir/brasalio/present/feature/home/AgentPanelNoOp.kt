/*
 * A private file-level lambda that takes an Int and always returns null.
 */
package ir.brasalio.present.feature.home

private val AgentPanelNoOp = { _: Int -> null }
