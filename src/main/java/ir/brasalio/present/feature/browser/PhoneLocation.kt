/*
 * Reads whether device location is on and, when it is off, asks Play services to resolve the
 * location settings. Any failure on that path opens the Location settings screen instead.
 * PhoneLocationPrompt registers the remembered launcher with BrowserLocation while it is composed.
 * It reports through BrowserLocation.phoneTurnedOn once location is confirmed on, either
 * immediately or after the OS dialog returns.
 */
package ir.brasalio.present.feature.browser

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

/**
 * System location (GPS) toggle for the phone-relay flow. This reads the phone's
 * location-services switch and offers the standard OS "turn on location"
 * prompt (Google location-settings API), falling back to the system
 * Location settings screen when the API can't resolve.
 */

/** True when the phone's location services (GPS) are on. */
fun phoneLocationOn(context: Context): Boolean = try {
    // A null LocationManager makes this comparison false, so location then reads as off.
    context.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
} catch (_: Throwable) { true } // unknown → don't nag

/**
 * Walks the ContextWrapper chain to the Activity, which the settings client needs; returns null
 * when no Activity is wrapped.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * A launcher that shows the OS "turn on device location" dialog and calls
 * [onOn] if the person enabled it. Falls back to the system Location settings
 * screen when the prompt can't be shown.
 */
@Composable
fun rememberTurnOnPhoneLocation(onOn: () -> Unit = {}): () -> Unit {
    val context = LocalContext.current
    // Receives the result of the OS location prompt.
    val resolve = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // The dialog's result code is ignored: the switch is read again, so onOn runs only if
        // location really is on now.
        if (phoneLocationOn(context)) onOn()
    }
    // Keyed on context, so recompositions get the same launcher function until the context
    // changes.
    return remember(context) {
        fun openSettings() {
            // A failure to open settings is dropped, so the prompt never throws into its caller.
            runCatching {
                context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
        fun launch() {
            // Without an Activity the resolution dialog cannot be shown, so settings open
            // directly.
            val activity = context.activity() ?: return openSettings()
            // This high-accuracy request only describes the settings to check. setAlwaysShow asks
            // Play services to show the dialog.
            val request = LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 10_000L).build())
                .setAlwaysShow(true)
                .build()
            runCatching {
                // Success means the settings already satisfy the request, so onOn runs with no
                // dialog.
                LocationServices.getSettingsClient(activity)
                    .checkLocationSettings(request)
                    .addOnSuccessListener { onOn() }
                    .addOnFailureListener { error ->
                        if (error is ResolvableApiException) {
                            // If launching the resolution throws, the settings screen is opened
                            // instead.
                            runCatching {
                                resolve.launch(
                                    IntentSenderRequest.Builder(error.resolution).build(),
                                )
                            }.onFailure { openSettings() }
                        } else openSettings()
                    }
            }.onFailure { openSettings() }
        }
        ::launch
    }
}

/**
 * Registers with [BrowserLocation] a handler that shows the OS turn-on-location
 * prompt when phone location is needed, and reports
 * [BrowserLocation.phoneTurnedOn] once it is on.
 */
@Composable
fun PhoneLocationPrompt() {
    // Remembered so the same callback reaches the launcher on every recomposition.
    val onOn = remember { { BrowserLocation.phoneTurnedOn() } }
    val turnOn = rememberTurnOnPhoneLocation(onOn = onOn)
    // Because turnOn stays stable for a context, registration happens once and is redone only when
    // the context changes.
    DisposableEffect(turnOn) {
        // A fresh lambda per effect lets removal pass back the exact instance that was registered.
        val ask: () -> Unit = { turnOn() }
        BrowserLocation.onNeedPhoneLocation(ask)
        // Unregistering when leaving composition keeps BrowserLocation from calling a launcher
        // whose screen is gone.
        onDispose { BrowserLocation.removeOnNeedPhoneLocation(ask) }
    }
}
