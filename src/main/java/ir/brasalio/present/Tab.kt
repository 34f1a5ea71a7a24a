/*
 * File-private tabs, each carrying its Persian display label, usable only within Tab.kt.
 */
package ir.brasalio.present

internal enum class Tab(val label: String) { Home("خانه"), Chat("گفتگو"), Agents("ایجنت\u200cها") }
