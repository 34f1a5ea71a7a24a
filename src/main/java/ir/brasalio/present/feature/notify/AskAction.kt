/*
 * Each constant pairs the key sent back in the reply broadcast with its button label and its
 * reply-box hint, and its ordinal feeds the request codes in AskNotice.
 */
package ir.brasalio.present.feature.notify

/**
 * The things you can ask for from the shade without opening the app.
 */
enum class AskAction(
    /** the key carried in the broadcast that says which button was pressed */
    val what: String,
    val label: String,
    val hint: String,
) {
    Chat("chat", "بنویس…", "چی کار برات بکنم؟"),
    Note("note", "بنویس…", "چی یادداشت کنم؟"),
    Event("cal", "رویداد…", "مثلاً «پنجشنبه ساعت ۶ کلاس زبان»"),
    Remind("remind", "یادآوری…", "مثلاً «فردا ساعت ۸ قرص‌هام»"),
}
