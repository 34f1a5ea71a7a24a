/*
 * Drives the first-run permission screen and an inline location-access card, built on shared
 * per-permission helpers that decide whether a permission applies on this Android version, whether
 * it is granted, and how to ask for it. A permission with runtime names is asked for with the
 * system dialog on the first tap. Any later tap, and any permission without runtime names, opens a
 * settings screen instead. Both composables poll once a second through a tick counter, so grants
 * changed elsewhere show up without a result callback. A stored flag records that the intro was
 * finished.
 */
package ir.brasalio.present

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.core.designsystem.StatusPill
import ir.brasalio.present.core.designsystem.presentPageBrush
import ir.brasalio.present.feature.browser.BrowserLocation
import ir.brasalio.present.feature.browser.phoneLocationOn
import ir.brasalio.present.feature.browser.rememberTurnOnPhoneLocation
import ir.brasalio.present.feature.notify.NotifyControl
import ir.brasalio.present.feature.notify.NotifyStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Notifications apply only from API 33 and exact alarms only from API 31; every other permission
 * always applies. For example, on an API 32 device the Notifications card is filtered out of the
 * intro.
 */
fun AppPermission.needed(): Boolean = when (this) {
    AppPermission.Notifications -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    AppPermission.ExactAlarms -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    else -> true
}

/**
 * Below the API level where a permission exists, it is reported as granted, which matches
 * needed(). Battery counts as granted only when the app is exempt from battery optimizations.
 */
fun granted(context: Context, permission: AppPermission): Boolean = when (permission) {
    AppPermission.Notifications -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    AppPermission.ExactAlarms -> Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    AppPermission.Location -> BrowserLocation.appGranted(context)
    AppPermission.Microphone -> ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    AppPermission.Battery -> context.getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(context.packageName)
}

/**
 * A null result means no runtime dialog exists for this permission, and callers must fall back to
 * settings. Location always returns two names, so callers may use !! on it.
 */
fun runtimeNames(permission: AppPermission): Array<String>? = when (permission) {
    AppPermission.Notifications -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        null
    }
    AppPermission.Location -> arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    AppPermission.Microphone -> arrayOf(Manifest.permission.RECORD_AUDIO)
    else -> null
}

/**
 * Holds only the intro-finished flag. The asked flags are written through askedPrefs, not through
 * this file.
 */
private fun introPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("present_ui", Context.MODE_PRIVATE)

/**
 * Defaults to false, so the intro counts as not done until Continue has been pressed once.
 */
fun permissionsIntroDone(context: Context): Boolean =
    introPrefs(context).getBoolean("permissions_intro_done", false)

/**
 * Shows one card for each permission marked atStart that also applies on this device. Every card
 * can be retried, and the screen never blocks Continue on missing grants.
 */
@Composable
fun PermissionsIntro(onDone: () -> Unit) {
    val context = LocalContext.current
    var tick by remember { mutableIntStateOf(0) }
    // Re-check grants every second so changes made in system settings show up.
    LaunchedEffect(Unit) {
        // The loop runs until the effect's coroutine is cancelled, which happens when this screen
        // leaves composition.
        withContext(Dispatchers.Default) {
            while (true) {
                delay(1_000)
                tick++
            }
        }
    }
    // Kept only in memory, so it is empty again each time the screen is entered, even though a
    // persisted asked flag is also written.
    val asked = remember { mutableStateOf<Set<AppPermission>>(emptySet()) }
    // Bumping tick right away re-reads grants without waiting up to a second for the poll. The
    // result map is ignored, and grants are read fresh through granted().
    val runtime = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        tick++
        NotifyControl.applyAlwaysOn(context, NotifyStore(context).prefs())
    }
    // The order matters: membership in asked is checked before the permission is added. The first
    // tap on Notifications launches the dialog, and the second opens its app details page.
    val request: (AppPermission) -> Unit = { permission ->
        val names = runtimeNames(permission)
        if (names != null && permission !in asked.value) {
            runtime.launch(names)
        } else {
            openSettings(context, permission)
        }
        asked.value = asked.value + permission
        askedPrefs(context).edit().putBoolean("asked_${permission.name}", true).apply()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(presentPageBrush())
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 20.dp)
            .testTag("permissions-intro"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("سه اجازه برای اینکه کارها نیمه نمانند", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Cupi یادآوری‌ها و کارهای نیمه‌تمام را در پس‌زمینه پیش می‌برد. میکروفون و لوکیشن را همین حالا نمی‌خواهد؛ هر وقت لازم شد، همان لحظه با یک تأیید می‌پرسد.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Each card's grant is cached per tick, so a permission is checked again only when tick
        // changes.
        AppPermission.entries.filter { it.atStart && it.needed() }.forEach { permission ->
            val isGranted = remember(tick) { granted(context, permission) }
            PanelCard(
                Modifier
                    .fillMaxWidth()
                    .testTag("permission-${permission.name}"),
                20.dp,
                padding = PaddingValues(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        permission.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The status tells apart a refused request from one never made. Both unmet
                    // states use the wait colour.
                    val status = when {
                        isGranted -> "داده شد"
                        permission in asked.value -> "داده نشد"
                        else -> "لازم"
                    }
                    StatusPill(status, if (isGranted) PresentTokens.ok else PresentTokens.wait)
                }
                Text(
                    permission.why,
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Granted cards lose their button, so a grant cannot be requested again from here.
                if (!isGranted) {
                    Row(
                        Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        SecondaryButton(
                            if (permission in asked.value) "باز کردن تنظیمات" else "اجازه",
                            { request(permission) },
                            Modifier.width(160.dp),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        PrimaryButton(
            "ادامه",
            {
                // The flag is written before onDone runs, so permissionsIntroDone reads true on
                // the next launch even if onDone navigates away at once.
                introPrefs(context).edit().putBoolean("permissions_intro_done", true).apply()
                onDone()
            },
            Modifier.testTag("permissions-continue"),
        )
        Text(
            "می‌توانید هر وقت خواستید این‌ها را از تنظیمات گوشی تغییر دهید.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Walks the user through three stages in order: the app's location permission, the browser's own
 * location switch, and the phone's location service. The single button always handles the first
 * stage that is still off.
 */
@Composable
fun BrowserLocationAccessCard() {
    val context = LocalContext.current
    var tick by remember { mutableIntStateOf(0) }
    // This loop runs on the effect's default dispatcher. Each second it also reports to
    // BrowserLocation through accessChanged, whether or not anything changed.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            tick++
            BrowserLocation.accessChanged(context)
        }
    }
    // All three states are recomputed together whenever tick changes, so the label and click
    // branch always agree.
    val appOn = remember(tick) { BrowserLocation.appGranted(context) }
    val browserOn = remember(tick) { BrowserLocation.browserOn(context) }
    val phoneOn = remember(tick) { phoneLocationOn(context) }
    val runtime = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // A grant from the dialog also turns on the browser switch, skipping the second stage. A
        // refusal leaves the switch as it was.
        if (BrowserLocation.appGranted(context)) BrowserLocation.setBrowserOn(context, true)
        BrowserLocation.accessChanged(context)
        tick++
    }
    // The callback bumps tick itself, so the label moves on without waiting for the poll.
    val turnOnPhone = rememberTurnOnPhoneLocation {
        BrowserLocation.phoneTurnedOn()
        BrowserLocation.accessChanged(context)
        tick++
    }
    PanelCard(
        Modifier
            .fillMaxWidth()
            .testTag("chat-browser-location-permission"),
        20.dp,
        padding = PaddingValues(14.dp),
    ) {
        Text("برای ادامه، دسترسی به موقعیت لازم است", style = MaterialTheme.typography.titleSmall)
        Text(
            "با تأیید شما، فقط هنگام کار مرورگر سایت امن می‌تواند موقعیت را بگیرد. می‌توانید بعداً از دسترسی‌ها خاموشش کنید.",
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // For example, with the app permission granted and the browser switch off, the label shows
        // the second text. With all three on, the third label stays, but the click does nothing.
        val label = when {
            !appOn -> "اجازهٔ لوکیشن اپ"
            !browserOn -> "اجازه به مرورگر Cupi"
            else -> "روشن کردن لوکیشن گوشی"
        }
        SecondaryButton(
            label,
            {
                if (!appOn) {
                    // Reads the same asked_Location key that PermissionsIntro's request writes, so
                    // an earlier ask from the intro also counts here.
                    val asked = askedPrefs(context).getBoolean("asked_Location", false)
                    // When no activity can be resolved from the context, the == true check turns
                    // the null into false for that name.
                    val rationale = runtimeNames(AppPermission.Location)!!.any { name ->
                        activity(context)?.shouldShowRequestPermissionRationale(name) == true
                    }
                    // switchAction receives the asked flag and rationale state along with fixed
                    // arguments. Only an OpenSettings result routes to the app details page,
                    // because Location has no dedicated screen in settingsIntent.
                    if (switchAction(false, true, true, asked, rationale) == SwitchAction.OpenSettings) {
                        openSettings(context, AppPermission.Location)
                    } else {
                        // The flag is stored before launching, so the next tap passes asked as
                        // true even if the dialog is dismissed.
                        askedPrefs(context).edit().putBoolean("asked_Location", true).apply()
                        runtime.launch(runtimeNames(AppPermission.Location)!!)
                    }
                } else if (!browserOn) {
                    BrowserLocation.setBrowserOn(context, true)
                    tick++
                } else if (!phoneOn) {
                    turnOnPhone()
                }
            },
            Modifier.padding(top = 10.dp).width(220.dp),
        )
        // Hands the dismissal to BrowserLocation.dismissAccessRequest and changes nothing here.
        SecondaryButton(
            "فعلاً نه",
            BrowserLocation::dismissAccessRequest,
            Modifier.padding(top = 6.dp).width(120.dp),
        )
    }
}
