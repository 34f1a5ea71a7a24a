package ir.brasalio.present

import ir.brasalio.present.core.designsystem.PresentIcon

/**
 * Six destinations, each with a Persian label and a design-system icon.
 */
internal enum class Destination(val label: String, val icon: PresentIcon) {
    Account("حساب کاربری", PresentIcon.User),
    Tasks("تسک‌ها", PresentIcon.Check),
    Browser("مرورگر", PresentIcon.Globe),
    Notify("اعلان‌ها", PresentIcon.Bell),
    Permissions("دسترسی‌ها", PresentIcon.Shield),
    Widget("ویجت‌ها", PresentIcon.Grid),
}
