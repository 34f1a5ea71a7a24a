/*
 * Creates a note straight through the home source (POST api/v1/notes/), titled by its first line.
 * Notes here carry no picture, so a [photo] named with it reports CreateResult.Failed while the note
 * itself is kept; with none ("") the result's photo is null.
 */
package ir.brasalio.present

import android.content.Context
import ir.brasalio.present.feature.home.HomeNote
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object KeepDirect {
    sealed interface CreateResult {
        data object Failed : CreateResult
    }

    class Created(val note: HomeNote, val photo: CreateResult?)

    suspend fun create(context: Context, text: String, photo: String, pinned: Boolean): Created {
        val sources = NotifyBackground.sources(context) ?: throw IOException("no server")
        val note = withContext(Dispatchers.IO) {
            sources.home.createNote(quickNoteTitle(text), noteHtml(text), null, false, pinned, "default")
        }
        return Created(note, if (photo.isEmpty()) null else CreateResult.Failed)
    }
}
