/*
 * Lists page styles, each carrying a fixed display label string.
 */
package ir.brasalio.present.core.designsystem

enum class PageStyle(val label: String) {
    Fiber("الیاف نرم"),
    Classic("ساده"),
}
