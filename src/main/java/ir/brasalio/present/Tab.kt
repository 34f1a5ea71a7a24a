/*
 * The shell's three tabs, each carrying its Persian display label.
 */
package ir.brasalio.present

internal enum class Tab(val label: String) { Home("خانه"), Chat("گفتگو"), Agents("ایجنت\u200cها") }
