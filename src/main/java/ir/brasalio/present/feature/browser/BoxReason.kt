package ir.brasalio.present.feature.browser

/** One selectable cancellation reason; [comment] flags a reason that takes a comment. */
data class BoxReason(val id: Int, val name: String, val comment: Boolean)
