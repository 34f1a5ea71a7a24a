/*
 * Two Compose panes for a quick-action screen: one looks up prayer times for a city and offers an
 * alarm per time, the other saves a short note. Each pane keeps its own remembered state (input
 * text, a busy or loading flag and an error string), runs its network or save work in a coroutine,
 * and writes the results back into that state so the UI recomposes. On first composition each pane
 * requests keyboard focus for its text input, and the prayer pane also starts a fetch.
 */
package ir.brasalio.present

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PresentTokens
import kotlinx.coroutines.launch

/**
 * When height is given, the field gets that minimum height in dp and at least three lines;
 * otherwise it keeps the caller's modifier and one line.
 */
@Composable
private fun Field(
    value: String, onChange: (String) -> Unit, label: String, modifier: Modifier,
    singleLine: Boolean = true, height: Int? = null, keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value, onChange, modifier = if (height != null) modifier.defaultMinSize(minHeight = height.dp) else modifier,
        singleLine = singleLine, label = { Text(label) }, minLines = if (height != null) 3 else 1,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}

@Composable
private fun PrayerPane(close: () -> Unit) {
    val context = LocalContext.current
    // The starting city is the saved city's name if CityStore has one, or else the fixed default
    // name.
    var city by remember { mutableStateOf(CityStore.load(context)?.name ?: "نیویورک") }
    var times by remember { mutableStateOf<PrayerTimes?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // Sets loading and clears the old error before launching, so the status line switches to the
    // loading text at once.
    fun fetch() {
        loading = true
        error = ""
        // Launched in the pane's scope, so the state writes after the suspending call happen on
        // the UI thread, and closing the pane cancels a fetch still running.
        scope.launch {
            // Any exception from the lookup becomes one fixed error message. Previously fetched
            // times stay in state but are hidden while the error shows.
            runCatching { Prayer.fetchByCity(city.trim()) }
                .onSuccess { times = it }
                .onFailure { error = "شهر یافت نشد یا اینترنت در دسترس نیست" }
            // Runs after both success and failure, so the button is always re-enabled.
            loading = false
        }
    }

    Title("اوقات شرعی")
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // Editing the city clears any error, so the last successful times can show again.
        Field(city, { city = it; error = "" }, "شهر", Modifier.weight(1f).focusRequester(focusRequester))
        Spacer(Modifier.width(6.dp))
        // Disabled while loading, which keeps fetches from overlapping.
        Button(onClick = { fetch() }, enabled = city.isNotBlank() && !loading) { Text("نمایش") }
    }
    when {
        loading -> Text("در حال دریافت…", color = PresentTokens.subtle)
        error.isNotEmpty() -> Text(error, style = MaterialTheme.typography.bodySmall, color = PresentTokens.bad)
        times != null -> {
            val t = times!!
            // Falls back to the typed city when the service returns an empty display name. The
            // date keeps at most its first ten characters.
            Text("${t.cityDisplay.ifEmpty { city }}  ·  ${t.dateGregorian.take(10)}", style = MaterialTheme.typography.bodySmall, color = PresentTokens.subtle)
            Spacer(Modifier.height(6.dp))
            // Rows follow prayerOrder. Each value comes from the PrayerTimes index operator, and
            // the same label and value are passed to the alarm.
            prayerOrder.forEach { (key, name) ->
                val value = t[key]
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)
                ) {
                    Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(value, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(6.dp))
                    OutlinedButton(onClick = { Alarms.createAlarm(context, name, value) }) {
                        Text("+ زنگ")
                    }
                }
            }
        }
    }

    // Keyed on Unit, so it runs once per entry into composition and fetches only if no times are
    // held yet. Focus is wrapped because requestFocus throws if the requester is not attached.
    LaunchedEffect(Unit) { if (times == null) fetch(); runCatching { focusRequester.requestFocus() } }
}

@Composable
private fun NotePane(close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }

    Title("یادداشت تازه")
    OutlinedTextField(
        text,
        { text = it; error = "" },
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        enabled = !busy,
        singleLine = false,
        minLines = 3,
        maxLines = 8,
        placeholder = { Text("یادداشت…") }
    )
    if (error.isNotEmpty()) Text(error, style = MaterialTheme.typography.bodySmall, color = PresentTokens.bad)

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The weighted spacer pushes both buttons to the end of the row.
        Spacer(Modifier.weight(1f))
        TextButton(onClick = close) { Text("انصراف") }
        // Enabled only when idle and the text is not blank.
        Button(
            enabled = !busy && text.isNotBlank(),
            onClick = {
                busy = true
                scope.launch {
                    runCatching {
                        // The text is trimmed before saving. The message depends only on whether
                        // the photo part failed.
                        val result = KeepDirect.create(context, text.trim(), "", true)
                        if (result.photo is KeepDirect.CreateResult.Failed) "ذخیره شد ولی عکس خطا داد" else "ذخیره شد و روی ساعت ارسال شد"
                    }.onSuccess { msg ->
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        text = ""
                        // busy is not reset here because the pane closes after a successful save.
                        close()
                    }.onFailure {
                        error = friendlyError(it)
                        // Resetting busy re-enables the field and the button so the user can
                        // retry.
                        busy = false
                    }
                }
            }
        ) { Text("ذخیره") }
    }

    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
}

/**
 * Pairs of a lookup key and a display label. The list order sets the row order, and only these
 * four entries are shown.
 */
private val prayerOrder = listOf(
    "sunrise" to "طلوع", "noon" to "اذان ظهر", "maghrib" to "اذان مغرب",
    "midnight" to "نصف شب"
)
