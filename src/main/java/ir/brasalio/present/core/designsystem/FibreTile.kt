/*
 * Builds once, on first use, a 256 x 256 grey bitmap of fibres for FiberBrush's OVERLAY pass; the
 * fixed seed makes every run produce the same tile.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** A shared, tileable fibre map for the OVERLAY pass. */
internal val fibreTile by lazy {
    val n = 256
    val rng = kotlin.random.Random(7)
    val px = IntArray(n * n)
    val buf = Array(n) { FloatArray(n) }
    // Horizontal fibre streaks, each bleeding faintly into the row below.
    repeat(260) {
        val y0 = rng.nextInt(n)
        val x0 = rng.nextInt(n)
        val len = 20 + rng.nextInt(90)
        // Brightness lies in -11..11 and is shaped by a sine hump so each streak fades at both
        // ends; indices wrap mod n so the tile joins seamlessly.
        val bright = (rng.nextFloat() - 0.5f) * 22f
        for (i in 0 until len) {
            val a = kotlin.math.sin(i * kotlin.math.PI / len).toFloat()
            buf[y0][(x0 + i) % n] += bright * a
            buf[(y0 + 1) % n][(x0 + i) % n] += bright * a * 0.35f
        }
    }
    for (y in 0 until n) for (x in 0 until n) {
        val grain = (rng.nextFloat() - 0.5f) * 16f
        val v = (128 + buf[y][x] + grain).toInt().coerceIn(0, 255)
        px[y * n + x] = Color(v, v, v).toArgb()
    }
    android.graphics.Bitmap.createBitmap(px, n, n, android.graphics.Bitmap.Config.ARGB_8888)
}
