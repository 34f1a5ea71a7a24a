/*
 * Bumps a Compose int state every second until cancelled, giving readers a recomposition tick.
 */
package ir.brasalio.present

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun tickEverySecond(tick: MutableIntState) {
    while (true) {
        delay(1000)
        tick.intValue = tick.intValue + 1
    }
}
