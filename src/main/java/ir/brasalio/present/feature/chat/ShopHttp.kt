/*
 * Requests a JSON document and parses it, returning null on a bad address, any status other than
 * 200 or a redirect, a read error or an unparsable body. The cookie map lives in the object and is
 * shared across calls and threads, so a cookie learned once is sent on later requests to the same
 * host.
 */
package ir.brasalio.present.feature.chat

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Fetches JSON without following redirects. A redirect's first cookie is kept
// per host and the request is tried once more with it.
object ShopHttp {
    private val cookies = ConcurrentHashMap<String, String>()

    suspend fun get(address: String): JSONObject? = withContext(Dispatchers.IO) {
        val host = runCatching { URL(address).host }.getOrNull() ?: return@withContext null
        // The loop makes two attempts: a redirect that yields a cookie uses the first, and a
        // second redirect ends the loop with null.
        repeat(2) {
            val connection = (URL(address).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 9000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) Cupi")
                cookies[host]?.let { setRequestProperty("Cookie", it) }
            }
            try {
                when (connection.responseCode) {
                    in 300..399 -> {
                        // Only the name=value part of the first Set-Cookie header is kept, and a
                        // redirect without one returns null at once.
                        cookies[host] = (connection.headerFields["Set-Cookie"] ?: emptyList())
                            .firstOrNull()?.substringBefore(';') ?: return@withContext null
                    }
                    200 -> {
                        val bytes = connection.inputStream.use { readCapped(it, 3_000_000) }
                        return@withContext runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                    }
                    else -> return@withContext null
                }
            } catch (e: Exception) {
                return@withContext null
            } finally {
                connection.disconnect()
            }
        }
        null
    }
}
