/*
 * Each tool pairs an execCommand name, which RichNoteEditor.format runs, with the label shown to
 * the user.
 */
package ir.brasalio.present.feature.home

// In-note rich-text tools (bold / italic / underline / list/ordered list).
enum class RichFormat(val command: String, val label: String) {
    Bold("bold", "پررنگ"),
    Italic("italic", "مورب"),
    Underline("underline", "زیرخط"),
    Bullets("insertUnorderedList", "فهرست"),
    Numbered("insertOrderedList", "شماره‌دار")
}
