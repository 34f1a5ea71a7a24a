/*
 * Returns one emoji for a home panel by substring-matching Persian and English keywords in
 * lowercased text. The panel's own emoji is used when present. Otherwise topic branches are tried
 * in order against the title, and weather titles also search the block text. Returns an empty
 * string when nothing matches.
 */
package ir.brasalio.present.feature.home

// Picks an emoji for a panel: its own emoji if set, otherwise one matched from keywords in the
// title (and, for weather panels, in the block contents).
fun panelEmoji(panel: HomePanel): String {
    // A stored emoji always wins, so no text is built or searched.
    if (panel.emoji.isNotEmpty()) return panel.emoji
    val title = panel.title.lowercase()
    // Block text is appended after the title with space separators; block types other than Metric,
    // Items and Note add nothing.
    val shown = buildString {
        append(title)
        panel.blocks.forEach { block ->
            when (block) {
                is PanelBlock.Metric -> block.items.forEach { append(' ').append(it.label).append(' ').append(it.value).append(' ').append(it.note) }
                is PanelBlock.Items -> block.items.forEach { append(' ').append(it.title).append(' ').append(it.meta) }
                is PanelBlock.Note -> append(' ').append(block.text)
                else -> Unit
            }
        }
    }.lowercase()

    // has searches the title plus block text, while titled searches only the title; only the
    // weather branch uses has.
    fun has(vararg words: String) = words.any { shown.contains(it) }
    fun titled(vararg words: String) = words.any { title.contains(it) }

    return when {
        titled("هوا", "weather", "دما") -> when {
            // The severest condition is checked first, so "rain and storm" yields the storm emoji.
            has("رعد", "طوفان", "storm") -> "⛈️"
            has("برف", "snow") -> "❄️"
            has("باران", "بارش", "rain") -> "🌧️"
            has("مه", "غبار", "گرد و خاک", "fog", "dust") -> "🌫️"
            // This must come before the cloud check, because "partly cloudy" also contains
            // "cloud".
            has("نیمه\u200cابری", "نیمه ابری", "partly") -> "⛅"
            has("ابری", "cloud") -> "☁️"
            has("آفتابی", "صاف", "clear", "sunny") -> "☀️"
            else -> "⛅"
        }
        // The first matching branch wins, so a title with both "gold" and "news" gets the coin.
        titled("طلا", "سکه", "gold", "coin") -> "🪙"
        titled("دلار", "ارز", "یورو", "dollar", "euro", "currency") -> "💵"
        titled("بورس", "سهام", "stock") -> "📈"
        titled("بیت", "کریپتو", "رمزارز", "crypto", "bitcoin") -> "🪙"
        titled("سیاسی", "سیاست", "politic") -> "🏛️"
        titled("ورزش", "فوتبال", "لیگ", "sport", "football") -> "⚽"
        titled("اقتصاد", "تجارت", "business") -> "💼"
        titled("فناوری", "تکنولوژی", "هوش مصنوعی", "tech") -> "💻"
        titled("سلامت", "پزشکی", "دارو", "health") -> "💊"
        titled("علم", "فضا", "نجوم", "science", "space") -> "🔭"
        titled("فیلم", "سینما", "سریال", "movie", "film") -> "🎬"
        titled("موسیقی", "آهنگ", "music") -> "🎵"
        titled("بازی", "گیم", "game") -> "🎮"
        titled("سفر", "پرواز", "بلیت", "travel", "flight") -> "✈️"
        titled("غذا", "آشپزی", "رستوران", "food", "recipe") -> "🍲"
        titled("خرید", "تخفیف", "حراج", "shop", "deal") -> "🛍️"
        titled("کنکور", "آموزش", "دانشگاه", "مدرسه", "exam") -> "📚"
        titled("مسکن", "اجاره", "ملک") -> "🏠"
        titled("اذان", "شرعی", "نماز") -> "🕌"
        // This sits after the topic branches, so "sport news" matches sport first and gets the
        // football.
        titled("خبر", "اخبار", "news") -> "🗞️"
        titled("اینترنت", "بسته", "قبض", "شارژ", "سیم\u200cکارت", "اپراتور") -> "📶"
        titled("بنزین", "خودرو", "ترافیک", "ماشین") -> "🚗"
        else -> ""
    }
}
