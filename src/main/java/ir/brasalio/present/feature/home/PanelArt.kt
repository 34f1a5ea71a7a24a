/*
 * Fixed set of illustration choices a panel can show, including None.
 */
package ir.brasalio.present.feature.home

enum class PanelArt { GoldBars, Cash, Sun, Cloud, SunCloud, Rain, Snow, Politics, Sport, Tech, None }
