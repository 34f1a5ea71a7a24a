/*
 * Every method synchronizes on the instance, so counts stay consistent across threads.
 */
package ir.brasalio.present.feature.browser

import java.util.WeakHashMap

// شمارندهٔ ارجاع به‌ازای هر کلید: acquire در اولین گرفتن و release در آخرین آزادسازی true برمی‌گرداند.
// کلیدها در WeakHashMap ضعیف نگه داشته می‌شوند.
class SecureCounter<K> {
    private val counts = WeakHashMap<K, Int>()

    @Synchronized fun acquire(key: K): Boolean {
        val n = (counts[key] ?: 0) + 1
        counts[key] = n
        return n == 1
    }

    @Synchronized fun release(key: K): Boolean {
        // Releasing an unknown key changes nothing and returns false.
        val prev = counts[key] ?: return false
        val n = prev - 1
        // Removing at zero lets the next acquire start again at 1 and report true.
        if (n <= 0) counts.remove(key) else counts[key] = n
        return n <= 0
    }
}
