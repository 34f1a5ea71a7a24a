/*
 * Downloads ride images over HTTP on the IO dispatcher, decodes them into Compose bitmaps and
 * caches them by URL. Any failure yields null, and a null result is never cached.
 */
package ir.brasalio.present.feature.browser

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ===== شبکه و کش =====
internal object RideImages {
    /**
     * Holds at most 40 bitmaps, since each entry counts as one.
     */
    internal val cache = LruCache<String, ImageBitmap>(40)

    suspend fun load(url: String): ImageBitmap? {
        cache.get(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 8000
                }
                // The body is capped at 2 MiB before decoding, and an undecodable body gives null.
                conn.inputStream.use { stream ->
                    val all = stream.readNBytesCompat(2 * 1024 * 1024)
                    BitmapFactory.decodeByteArray(all, 0, all.size)?.asImageBitmap()
                }
            }.getOrNull()?.also { cache.put(url, it) }
        }
    }

    internal fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (out.size() < limit) {
            val n = read(buf)
            if (n < 0) break
            // Clamps the last write so the output never exceeds limit. For example, with limit
            // 100, 90 buffered and 16 read, it writes 10.
            out.write(buf, 0, minOf(n, limit - out.size()))
        }
        return out.toByteArray()
    }
}
