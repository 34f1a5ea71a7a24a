package ir.brasalio.present.feature.browser

/** A bank link reported for the user's decision, with the [runId] of the run it was
 *  seen in. */
data class AppOffer(val target: String, val uri: String, val host: String, val runId: Long)
