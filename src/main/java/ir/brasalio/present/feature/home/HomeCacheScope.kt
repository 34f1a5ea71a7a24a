/*
 * Holds the cache limits and derives the per-user cache scope.
 */
package ir.brasalio.present.feature.home

import java.security.MessageDigest
import java.time.Duration
import java.util.Base64

import org.json.JSONObject

internal const val maxResponseChars = 256 * 1024
internal val maxAge = Duration.ofDays(7).toMillis()

/**
 * Hashes the origin and the token payload's user_id; a malformed token or a non-positive id yields
 * null, which disables caching.
 */
fun homeCacheScope(origin: String, access: String): String? = runCatching {
    val user = JSONObject(String(Base64.getUrlDecoder().decode(access.split('.')[1]), Charsets.UTF_8)).getLong("user_id")
    require(user > 0)
    MessageDigest.getInstance("SHA-256").digest("$origin\n$user".toByteArray()).joinToString("") { "%02x".format(it) }
}.getOrNull()
