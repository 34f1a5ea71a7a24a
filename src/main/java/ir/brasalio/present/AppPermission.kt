/*
 * Enumerates the permissions the app explains to the user, each with a Persian display title and
 * reason text, and marks which belong to the start-up set.
 */
package ir.brasalio.present

enum class AppPermission(
    val title: String,
    val why: String,
    val atStart: Boolean = false,
) {
    Location(
        title = "لوکیشن اپ",
        why = "تا سایت‌هایی مثل اسنپ «موقعیت فعلی» را بدانند؛ فقط اگر «لوکیشن برای مرورگر Cupi» را هم روشن کنید.",
    ),
    Microphone(
        title = "میکروفون",
        why = "برای حالت صوتی و گفتن پیام به‌جای نوشتن.",
    ),
    Notifications(
        title = "اعلان‌ها",
        why = "برای یادآوری‌ها، خبر پایان کارها و وقتی Cupi منتظر تأیید شماست.",
        atStart = true,
    ),
    ExactAlarms(
        title = "زنگ دقیق",
        why = "تا یادآوری‌ها و زنگ‌ها دقیقاً سر وقت به صدا درآیند.",
        atStart = true,
    ),
    Battery(
        title = "اجرا در پس‌زمینه",
        why = "تا گوشی برای صرفه‌جویی باتری کار نیمه‌تمام Cupi را متوقف نکند.",
        atStart = true,
    ),
}
