/*
 * Bundles one toggle's enabled and checked flags into a single data class that is compared by
 * value.
 */
package ir.brasalio.present

internal data class BrowserLocationSwitch(
    val enabled: Boolean,
    val checked: Boolean,
)
