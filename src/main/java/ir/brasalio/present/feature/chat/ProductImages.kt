/*
 * Downloads product images over HTTP, rejects bodies over 2,000,000 bytes, downsamples them and
 * keeps the decoded bitmaps in an in-memory cache keyed by URL. A cache hit returns at once. A
 * miss fetches and decodes on the IO dispatcher, and any non-200 status, redirect, oversized body
 * or failed decode yields null.
 */
package ir.brasalio.present.feature.chat

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProductImages {
    /**
     * The bound is 24 MiB, and sizeOf counts four bytes per pixel, so a 1000×800 image weighs
     * 3,200,000.
     */
    private val cache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
    }

    suspend fun load(url: String): ImageBitmap? = cache.get(url) ?: withContext(Dispatchers.IO) {
        runCatching {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 8000
                instanceFollowRedirects = false
            }
            try {
                if (connection.responseCode != 200 || connection.contentLengthLong > 2_000_000) return@runCatching null
                val bytes = connection.inputStream.use { readCapped(it, 2_000_001) }
                if (bytes.size > 2_000_000) return@runCatching null
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Halve the decode size while the image stays at least 420px wide.
                var sample = 1
                // For an image 2000px wide, 1000 and 500 both pass while 250 fails, so sample ends
                // at 4 and the bitmap decodes about 500px wide.
                while (bounds.outWidth / (sample * 2) >= 420) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return@runCatching null
                bitmap.asImageBitmap().also { cache.put(url, it) }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }
}

/** The picture at [url] through [ProductImages]; null until it has loaded, or when it can't be. */
@Composable
fun rememberImageBitmap(url: String): State<ImageBitmap?> =
    produceState<ImageBitmap?>(null, url) { value = ProductImages.load(url) }
