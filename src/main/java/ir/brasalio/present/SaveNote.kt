/*
 * Saves the trimmed text as a new note through the home source on the IO dispatcher, then shows a
 * toast and closes; failures set a message in error instead.
 */
package ir.brasalio.present

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNote(
    context: Context,
    close: () -> Unit,
    text: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // error(...) throws IllegalStateException here, which the generic Exception branch turns
        // into the connection message.
        val sources = NotifyBackground.sources(context) ?: error("no server")
        val body = text.value.trim()
        withContext(Dispatchers.IO) {
            sources.home.createNote(
                quickNoteTitle(body),
                noteHtml(body),
                null,
                false,
                false,
                "default",
            )
        }
        Toast.makeText(
            context,
            "یادداشت ذخیره شد.",
            Toast.LENGTH_SHORT,
        ).show()
        close()
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation propagates instead of being
        // reported as a failed save.
        throw failure
    } catch (_: NotifyBackground.NotSignedIn) {
        error.value = "اول وارد حساب Cupi شو."
    } catch (_: Exception) {
        error.value = "ذخیره نشد؛ اینترنت رو ببین و دوباره بزن."
    } finally {
        // busy is cleared on every path, including cancellation and failures.
        busy.value = false
    }
}
