package ir.brasalio.present.feature.browser

import org.json.JSONObject

/** A claimed browser call: its operation, arguments and expiry. */
class ClaimedBrowserCall(
    val operation: String,
    val arguments: JSONObject,
    val expiresAt: String,
    internal val token: String,
    internal val path: String,
)
