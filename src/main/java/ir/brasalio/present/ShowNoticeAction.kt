/*
 * Binds showNotice to a scope and snackbar host, giving a callback that takes only the message.
 */
package ir.brasalio.present

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal fun showNoticeAction(
    scope: CoroutineScope,
    notices: SnackbarHostState,
): (String) -> Unit =
    { message -> showNotice(scope, notices, message) }
