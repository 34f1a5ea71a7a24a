package ir.brasalio.present.feature.chat

private val ordinals = listOf(
    listOf("", "", "", "", "", "", ""),
    listOf("", "", "", "", ""),
    listOf("", "", "", "", ""),
    listOf("", "", "", "", ""),
    listOf("", "", "", "", ""),
    listOf("", "", "شش", "", ""),
    listOf("", "", "", "", ""),
    listOf("", "", "", "", ""),
)

private val filler = setOf(
    "", "", "", "", "", "", "",
    "", "", "", "", "", "", "",
    "", "", "", "", "", "", "",
    "", "",
)

/**
 * Resolve what the operator answered into a valid option ID: a single label equal to the
 * answer first, then a number or ordinal word that fits the options, then a single label
 * contained in the answer (or containing it). Pure string arithmetic — no I/O.
 */
fun matchChoice(said: String, choices: List<Pair<String, String>>): String? {
    val answer = plainWords(said)
    if (answer.isEmpty() || choices.isEmpty()) return null
    choices.filter { plainWords(it.second) == answer }.singleOrNull()?.let { return it.first }
    choiceNumber(answer, choices.size)?.let { n -> return choices[n - 1].first }
    val contained = choices.filter { (_, label) ->
        val words = plainWords(label)
        words.length >= 2 && (answer.contains(words) || (answer.length >= 3 && words.contains(answer)))
    }
    return contained.singleOrNull()?.first
}

/** Parse a one-word answer (filler words aside) as a number — digits or an ordinal word — if it fits the options. */
private fun choiceNumber(answer: String, count: Int): Int? {
    val words = answer.split(' ').filter { it.isNotEmpty() && it !in filler }
    if (words.size != 1) return null
    val word = words[0]
    val n = word.toIntOrNull()
        ?: ordinals.indexOfFirst { word in it }.takeIf { it >= 0 }?.plus(1)
        ?: return null
    return n.takeIf { it in 1..count }
}

/**
 * Fold an answer to a comparable form: lowercase, Arabic letters unified to their Persian
 * forms, Persian and Arabic digits turned into ASCII digits, and zero-widths plus punctuation
 * collapsed to single spaces.
 */
fun plainWords(text: String): String = buildString {
    for (ch in text.lowercase()) {
        val mapped = when {
            ch == 'ي' -> 'ی'
            ch == 'ك' -> 'ک'
            ch == 'ة' || ch == 'ۀ' -> 'ه'
            ch == 'أ' || ch == 'إ' -> 'ا'
            ch in '۰'..'۹' -> '0' + (ch - '۰')
            ch in '٠'..'٩' -> '0' + (ch - '٠')
            ch == '\u200C' || ch == '\u200F' || ch == '\u200E' -> ' '
            ch.isLetterOrDigit() -> ch
            else -> ' '
        }
        append(mapped)
    }
}.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
