/*
 * Decides how the relay browser screen looks and when it shows its ride and box cards.
 * SecureWindow marks the hosting Activity window as secure while a composition needs it, and
 * shares one counter across callers. look maps each requested field kind to a label, a keyboard
 * and a masking flag. Any kind it doesn't list falls back to the masked card second-password
 * field. The extension properties derive card visibility from executor state. A card shows only
 * when no request or watch is active and the quote is fresh.
 */
package ir.brasalio.present.feature.browser

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.text.input.KeyboardType

/* -- Relay browser ------------------------------------------------------ */

/** شمارندهٔ پنجره‌های امن: اولین دارنده پرچم امن را روی پنجره می‌گذارد. */
internal val secureWindows = SecureCounter<android.view.Window>()

/**
 * The effect is keyed on secure, so switching it disposes the old effect (releasing) before the
 * new one runs (acquiring).
 */
@Composable
internal fun SecureWindow(secure: Boolean) {
    val view = androidx.compose.ui.platform.LocalView.current
    DisposableEffect(secure) {
        // Unwraps ContextWrapper layers until an Activity appears. The sequence ends when
        // baseContext isn't a wrapper, which leaves window null and skips both branches.
        val window = generateSequence(view.context) {
            (it as? android.content.ContextWrapper)?.baseContext
        }.filterIsInstance<Activity>().firstOrNull()?.window
        if (secure && window != null && secureWindows.acquire(window)) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose {
            // Release checks the same secure and window condition as acquire, so each acquired
            // window is released exactly once on dispose.
            if (secure && window != null && secureWindows.release(window)) {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}

/** برچسب فارسی و نوع صفحه‌کلید هر فیلد؛ فیلدهای رمز پنهان نمایش داده می‌شوند. */
internal fun look(kind: String): FieldLook = when (kind) {
    "expiry" -> FieldLook("تاریخ انقضا (ماه/سال)", KeyboardType.Number, false)
    "username" -> FieldLook("نام کاربری", KeyboardType.Text, false)
    "otp" -> FieldLook("کد پیامکی", KeyboardType.Number, false)
    "card" -> FieldLook("شماره کارت", KeyboardType.Number, false)
    "cvv2" -> FieldLook("CVV2", KeyboardType.NumberPassword, true)
    "year" -> FieldLook("سال انقضا", KeyboardType.Number, false)
    "email" -> FieldLook("ایمیل", KeyboardType.Email, false)
    "month" -> FieldLook("ماه انقضا", KeyboardType.Number, false)
    "phone" -> FieldLook("شماره موبایل", KeyboardType.Phone, false)
    "password" -> FieldLook("رمز عبور", KeyboardType.Password, true)
    else -> FieldLook("رمز دوم کارت", KeyboardType.NumberPassword, true)
}

/** کارت قیمت بسته: وقتی برآورد تازه است و درخواست یا پایشی در جریان نیست. */
internal val BrowserRelayExecutor.boxPriceCardShown: Boolean
    get() = boxPriceCard && request == null && !boxWatch && boxQuote?.fresh == true

/** کارت قیمت سفر: برآورد کمتر از ده دقیقه پیش گرفته شده باشد. */
internal val BrowserRelayExecutor.priceCardShown: Boolean
    get() = priceCard && request == null && !rideWatch &&
        (rideQuote?.let { System.currentTimeMillis() - it.at < 600_000L } == true)

/** کارت سفر: هنگام پایش، نمایش کارت‌های قیمت، یا درخواست تأیید سفارش سفر با برآورد تازه. */
internal val BrowserRelayExecutor.rideCardShown: Boolean
    get() = rideWatch || priceCardShown || boxWatch || boxPriceCardShown || (
    request?.let {
        // A pending request keeps the card up only if it is a site_api COMMIT carrying either
        // ride-request label and the ride quote is under 600_000 ms old. For example, a quote
        // taken 9 minutes earlier (540_000 ms) passes, while one taken 11 minutes earlier fails.
        it.kind == BrowserRequest.Kind.COMMIT &&
            it.ref == "site_api" && (
            it.label == SiteApi.commitLabels["snapp.ride_request"] ||
                it.label == SiteApi.commitLabels["tapsi.ride_request"]
            ) &&
            (rideQuote?.let { q -> System.currentTimeMillis() - q.at < 600_000L } == true)
    } == true
    )
