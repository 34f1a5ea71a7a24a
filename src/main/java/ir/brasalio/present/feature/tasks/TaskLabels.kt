/*
 * Turns task, step and live-operation codes into Persian labels for the screen, and derives task
 * timing for display. Each label function is a plain `when` lookup with a fallback for unknown
 * codes, so an unrecognised code still gets generic text instead of an error. `epochMillis` reads
 * ISO offset timestamps from JSON as epoch milliseconds. `taskDuration` formats the span between
 * two such times as minutes and seconds.
 */
package ir.brasalio.present.feature.tasks

import java.time.OffsetDateTime
import java.util.Locale

import org.json.JSONObject

/**
 * For "cancel", codes starting with USER_ other than USER_DECLINED get the "stopped" wording.
 * Every other code gets the "cancelled" wording, including the empty default.
 */
internal fun taskStateLabel(state: String, code: String = ""): String = when (state) {
    "placing" -> "در حال ثبت سفارش"
    "ok" -> "در انتظار تأیید"
    "run" -> "در انتظار اجرا یا در حال انجام"
    "ask" -> "نیاز به پاسخ"
    "done" -> "انجام شد"
    "fail" -> "ناموفق"
    "cancel" -> if (code.startsWith("USER_") && code != "USER_DECLINED") "متوقف شد" else "لغو شد"
    else -> "وضعیت نامشخص"
}

/**
 * Matches the failure code exactly, so a code with different case or extra text falls to the
 * generic failure message.
 */
internal fun taskFailureLabel(code: String): String = when (code) {
    "SITE_GEO_BLOCKED" -> "این سایت از منطقهٔ فعلی شما در دسترس نیست. اگر فیلترشکن یا اتصال خارجی دارید، آن را عوض کنید."
    "SITE_DOWN" -> "سایت الان جواب نمی‌دهد؛ احتمالاً موقتاً از دسترس خارج شده است. کمی بعد دوباره امتحان کنید."
    "RUN_LEASE_EXPIRED" -> "اجرای تسک متوقف شد؛ نتیجه را بررسی کنید."
    "USER_CONTROL_TIMEOUT" -> "کنترل صفحه دست شما ماند و زمان این کار تمام شد."
    "TASK_EXPIRED" -> "زمان انجام این تسک به پایان رسید."
    "BROWSER_TIMEOUT" -> "سایت یا اینترنت خیلی کند بود و کار به پایان نرسید. اتصال را بررسی کنید و دوباره بخواهید."
    "BROWSER_GATE" -> "سایت دسترسی را محدود کرد. لطفاً وضعیت سایت را بررسی کنید."
    "BROWSER_STEP_LIMIT" -> "این کار بیشتر از حد معمول قدم لازم داشت و Cupi آن را نیمه‌کاره گذاشت. چیزی ثبت یا پرداخت نشده است؛ می‌توانید دوباره و کمی دقیق‌تر بخواهید."
    "BROWSER_RUN_FAILED" -> "اجرای مرورگر ناموفق بود."
    "PLACEMENT_OUTCOME_UNKNOWN" -> "معلوم نیست آخرین اقدام در سایت انجام شد یا نه. پیش از تلاش دوباره، سفارش یا پرداخت را در خود سایت بررسی کنید."
    "SITE_BLOCKED" -> "سایت اجازهٔ دسترسی نداد. اگر فیلترشکن روشن است، خاموشش کنید و دوباره امتحان کنید."
    "SITE_CHANGED" -> "صفحهٔ سایت تغییر کرده و Cupi مرحلهٔ لازم را پیدا نکرد. می‌توانید کار را خودتان در سایت ادامه دهید."
    else -> "انجام این تسک ناموفق بود."
}

internal fun taskStepLabel(step: TaskStep): String {
    val kind = when (step.kind) {
        "search" -> "جست‌وجو"
        "open" -> "باز کردن صفحه"
        "read" -> "خواندن صفحه"
        else -> "مرحلهٔ نامشخص"
    }
    val outcome = when (step.outcome) {
        "ok" -> "انجام شد"
        "failed" -> "ناموفق"
        else -> "نامشخص"
    }
    // Joins the two parts with a middle dot; for example, kind "open" with outcome "failed" shows
    // both labels side by side.
    return "$kind · $outcome"
}

/**
 * When `userControl` is set it takes precedence, and `operation` is ignored.
 */
internal fun liveStepLabel(live: TaskLive): String =
    if (live.userControl) "کنترل صفحه دست شماست؛ Cupi منتظر می‌ماند."
    else when (live.operation) {
        "open" -> "Cupi دارد صفحه‌ای را باز می‌کند."
        "read" -> "Cupi دارد صفحه را می‌خواند."
        "click" -> "Cupi روی یک گزینه در صفحه می‌زند."
        "type" -> "Cupi دارد چیزی در یک خانهٔ صفحه می‌نویسد."
        "select" -> "Cupi دارد یک گزینه را انتخاب می‌کند."
        "scroll" -> "Cupi دارد صفحه را جابه‌جا می‌کند تا بقیه‌اش را ببیند."
        "back" -> "Cupi به صفحهٔ قبل برمی‌گردد."
        "signin" -> "Cupi منتظر ورود شما در کارت گفتگوست."
        "pay" -> "Cupi منتظر پرداخت شما در کارت گفتگوست."
        "handoff" -> "Cupi منتظر شماست تا یک مرحله را خودتان در صفحه انجام دهید."
        else -> "Cupi دارد کار را شروع می‌کند."
    }

// Null when the key is missing, empty or not an ISO offset date-time.
internal fun epochMillis(json: JSONObject, key: String): Long? =
    json.optString(key).takeIf(String::isNotEmpty)?.let { raw ->
        runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
    }

internal fun taskDuration(task: TaskRow, now: Long): String {
    // With no creation time there is no span, so a dash is shown.
    val start = task.createdAt ?: return "—"
    val end = when {
        // For states that are still active the span runs up to the caller's `now`. Finished states
        // use `updatedAt`, showing a dash if it is missing.
        task.state in setOf("run", "ask", "ok", "placing") -> now
        else -> task.updatedAt ?: return "—"
    }
    return formatDuration(end - start)
}

/** A span in milliseconds as minutes and seconds. */
internal fun formatDuration(millis: Long): String {
    // A negative span is clamped to zero. For example, 125000 ms becomes 125 s, which shows as
    // "2:05".
    val total = (millis / 1000).coerceAtLeast(0L)
    // `Locale.ROOT` keeps the digits ASCII whatever the device locale.
    return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60)
}
