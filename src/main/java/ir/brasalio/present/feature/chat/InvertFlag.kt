package ir.brasalio.present.feature.chat

/** Negates the given flag. */
fun invertFlag(flag: Boolean): Boolean = !flag
