/*
 * The Permissions destination: each permission the app needs on this phone with its title, reason
 * and a switch that asks for it or opens its settings screen (switchAction), re-read every second;
 * then the browser's own location switch and the browser location card.
 */
package ir.brasalio.present

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ir.brasalio.present.feature.browser.BrowserLocation

/** The flags that remember which permissions were asked for once (shared with BrowserLocation's switch). */
internal fun askedPrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("present_permissions", Context.MODE_PRIVATE)

@Composable
internal fun PermissionsScreen() {
    val context = LocalContext.current
    // Each increment of this counter changes the key of the remember blocks below, so the granted
    // and browser states are read again; nothing else refreshes them.
    val tick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { tickEverySecond(tick) }
    // The callback ignores the returned grant map and only bumps the counter, so the switches show
    // what granted reports rather than the dialog's answer.
    val runtime = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        tick.intValue++
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        for (permission in AppPermission.entries.filter { it.needed() }) {
            // Keyed on the counter, so granted runs again only when the counter changes, not on
            // every recomposition.
            val isGranted = remember(tick.intValue) { granted(context, permission) }
            PermissionRow(permission.title, permission.why, isGranted, enabled = true, tag = "permission-switch-${permission.name}") { wantOn ->
                val names = runtimeNames(permission)
                // The flag is stored per permission name, and together with the rationale answer
                // it lets switchAction choose between asking, opening settings or doing nothing.
                val askedBefore = askedPrefs(context).getBoolean("asked_${permission.name}", false)
                // When the permission has no runtime names, orEmpty gives an empty list and
                // rationale is false; a null activity also yields false through the comparison
                // with true.
                val rationale = names.orEmpty().any { activity(context)?.shouldShowRequestPermissionRationale(it) == true }
                when (switchAction(isGranted, wantOn, names != null, askedBefore, rationale)) {
                    SwitchAction.Request -> {
                        // The flag is written before the launch, so it already reads true if the
                        // switch is tapped again before the dialog returns.
                        askedPrefs(context).edit().putBoolean("asked_${permission.name}", true).apply()
                        runtime.launch(names!!)
                    }
                    SwitchAction.OpenSettings -> openSettings(context, permission)
                    SwitchAction.None -> Unit
                }
                // This runs after every branch, including None, so the switch goes back to the
                // real state whenever the tap changed nothing.
                tick.intValue++
            }
        }
        // The checked and enabled values come from the app's location grant and the browser's
        // stored flag, and are recomputed only when the counter changes.
        val browser = remember(tick.intValue) {
            browserLocationSwitch(BrowserLocation.appGranted(context), BrowserLocation.browserOn(context))
        }
        PermissionRow(
            "لوکیشن برای مرورگر",
            "سایت‌ها فقط هنگام کار مرورگر و با روشن بودن این کلید موقعیت را می‌گیرند.",
            browser.checked,
            enabled = browser.enabled,
            tag = "permission-switch-browser-location",
        ) { on ->
            BrowserLocation.setBrowserOn(context, on)
            // Bumping the counter recomputes the browser switch from the newly stored flag at
            // once.
            tick.intValue++
        }
        BrowserLocationAccessCard()
    }
}

@Composable
private fun PermissionRow(title: String, why: String, checked: Boolean, enabled: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the texts all the width left over, so the switch always stays at the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(why, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // The tag carries the permission name, so each switch can be found on its own in UI tests.
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled, modifier = Modifier.testTag(tag))
    }
}
