/*
 * Animates a rotating set of lines by writing the current line index and the visible character
 * count into two Compose int states. It loops until its coroutine is cancelled. The list must not
 * be empty, and the starting index must be within it.
 */
package ir.brasalio.present.feature.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Types each line out one character at a time, pauses, then moves on to the
 * next line, forever. */
internal suspend fun cycleLines(lines: List<String>, lineState: MutableIntState, shownState: MutableIntState) {
    withContext(Dispatchers.Default) {
        var line by lineState
        var shown by shownState
        while (true) {
            val length = lines[line].length
            // An empty line skips the typing and goes straight to the pause.
            for (count in 1..length) {
                shown = count
                delay(34) // typing cadence
            }
            delay(2_300) // reading pause before the next line
            line = (line + 1) % lines.size
            shown = 0
        }
    }
}
