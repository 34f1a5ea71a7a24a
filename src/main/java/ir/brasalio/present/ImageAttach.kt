/*
 * Prepares photos for attaching: cameraFile gives a fixed path under the cache's photos folder,
 * and shrinkPhoto, on the IO dispatcher, opens the URI three times (bounds, pixels, EXIF),
 * subsamples, applies the EXIF rotation, caps the long side at PHOTO_MAX_SIDE and re-encodes as
 * JPEG at falling quality; any exception yields null.
 */
package ir.brasalio.present

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.max
import kotlin.math.min

const val PHOTO_MAX_SIDE = 1280
const val PHOTO_MAX_BYTES = 1_500_000

fun cameraFile(context: Context): File {
    val dir = File(context.cacheDir, "photos").apply { mkdirs() }
    // Every call gives the same file name, so each capture overwrites the one before.
    return dir.resolve("camera.jpg")
}

suspend fun shrinkPhoto(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }

        // power-of-two subsampling that keeps the decoded long side at or above PHOTO_MAX_SIDE
        var sample = 1
        // For a 4000x3000 image, 4000/2=2000 is at least 1280, so sample becomes 2; 4000/4=1000 is
        // not, so decoding yields about 2000x1500.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PHOTO_MAX_SIDE) sample *= 2

        val scaled = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null

        val degrees = resolver.openInputStream(uri)?.use {
            when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        // Continuing the example, 1280/2000 gives 0.64, so the long side lands at 1280; smaller
        // images keep factor 1.
        val factor = min(1f, PHOTO_MAX_SIDE / max(scaled.width, scaled.height).toFloat())
        val matrix = Matrix().apply { postRotate(degrees); postScale(factor, factor) }
        val bitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)

        // step the JPEG quality down until the result fits PHOTO_MAX_BYTES
        var out: ByteArray? = null
        for (quality in intArrayOf(82, 70, 58, 46, 40)) {
            val buffer = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
            out = buffer.toByteArray()
            // If even quality 40 stays over the limit, the loop ends and those last oversized
            // bytes are still returned.
            if (out.size <= PHOTO_MAX_BYTES) break
        }
        out
    }.getOrNull()
}
