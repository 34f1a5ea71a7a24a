/*
 * Resets navigation so that a pending browser card ends up on the Chat tab.
 */
package ir.brasalio.present

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * With a browser card pending: clear destination and sheet, then land on Chat.
 */
internal suspend fun browserCardEffect(
    browserCardPending: Boolean,
    destination: MutableState<Destination?>,
    sheet: MutableState<ShellSheet?>,
    scope: CoroutineScope,
    pager: PagerState,
) {
    // When nothing is pending, destination, sheet and pager all stay unchanged.
    if (browserCardPending) {
        destination.value = null
        sheet.value = null
        goTo(scope, pager, Tab.Chat)
    }
}
