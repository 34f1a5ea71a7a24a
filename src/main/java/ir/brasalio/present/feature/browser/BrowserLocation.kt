/*
 * Decides whether browser pages may read location, which needs the app's runtime permission, a
 * persisted browser switch and an open run gate to all hold. accessRequested is Compose state,
 * written on the main looper, and it asks the UI to prompt for access that is still missing.
 * Turning the switch off revokes grants and stops updates. Turning it on during an open run starts
 * updates and notifies the granted listeners. Each listener callback runs under runCatching, so
 * one throwing callback doesn't stop the rest.
 */
package ir.brasalio.present.feature.browser

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.GeolocationPermissions
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CopyOnWriteArraySet

object BrowserLocation {
    private const val PREFS = "present_permissions"
    private const val KEY = "browser_location"
    /**
     * Copy-on-write sets let a listener unregister itself while a notification loop is iterating,
     * and adding the same lambda twice keeps one entry.
     */
    private val offListeners = CopyOnWriteArraySet<() -> Unit>()
    private val grantedListeners = CopyOnWriteArraySet<() -> Unit>()

    // Set when a page wants location while some part of the access is still missing.
    var accessRequested by mutableStateOf(false)
        private set

    @Volatile
    private var askedPhoneAt = 0L
    private val needPhone = CopyOnWriteArraySet<() -> Unit>()
    private val phoneOn = CopyOnWriteArraySet<() -> Unit>()

    /**
     * The run check and true for app and browser access mean only the origin is judged here. The
     * posted block re-checks run.open because the run may close before it executes.
     */
    fun requestAccess(context: Context, origin: String? = null) {
        if (!run.open) return
        if (origin != null && !geolocationAllowed(true, true, true, origin)) return
        Handler(Looper.getMainLooper()).post {
            if (run.open && (!appGranted(context) || !browserOn(context) || !phoneLocationOn(context))) {
                accessRequested = true
            }
        }
    }

    fun accessChanged(context: Context) {
        // This only ever clears the flag and never raises it.
        if (appGranted(context) && browserOn(context) && phoneLocationOn(context)) {
            accessRequested = false
        }
    }

    fun dismissAccessRequest() { accessRequested = false }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Either fine or coarse permission counts as granted.
     */
    fun appGranted(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * This is false until the switch has been turned on.
     */
    fun browserOn(context: Context): Boolean = prefs(context).getBoolean(KEY, false)

    fun setBrowserOn(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY, on).apply()
        if (!on) {
            revokeAll()
        } else {
            // Turned on during a live run: start location updates now.
            if (run.open) runStarted(context)
            // Clears a pending request once all access is in place.
            accessChanged(context)
            // Granted listeners fire whether or not phone location is on.
            if (run.open && appGranted(context)) grantedListeners.forEach { runCatching { it() } }
        }
    }

    internal val run = LocationRunGate()

    internal fun runStarted(context: Context) {
        if (appGranted(context) && browserOn(context)) {
            // A start failure is logged by exception class and otherwise ignored.
            runCatching { AppLocation.start(context) }.onFailure {
                GeoLog.note("start", "failed ${it.javaClass.simpleName}")
            }
        }
    }

    internal fun runEnded() {
        AppLocation.stop()
    }

    fun allowed(context: Context, origin: String?): Boolean =
        geolocationAllowed(appGranted(context), browserOn(context), run.open, origin)

    internal fun onTurnedOff(listener: () -> Unit) { offListeners.add(listener) }

    internal fun removeOnTurnedOff(listener: () -> Unit) { offListeners.remove(listener) }

    internal fun onAccessGranted(listener: () -> Unit) { grantedListeners.add(listener) }

    internal fun removeOnAccessGranted(listener: () -> Unit) { grantedListeners.remove(listener) }

    internal fun onNeedPhoneLocation(listener: () -> Unit) { needPhone.add(listener) }

    internal fun removeOnNeedPhoneLocation(listener: () -> Unit) { needPhone.remove(listener) }

    internal fun onPhoneTurnedOn(listener: () -> Unit) { phoneOn.add(listener) }

    internal fun removeOnPhoneTurnedOn(listener: () -> Unit) { phoneOn.remove(listener) }

    internal fun askPhoneLocation(now: Long = System.currentTimeMillis()) {
        // Prompts at most once per 30 s. After a prompt at 100_000, a call at 120_000 returns
        // early and a call at 130_000 goes ahead. The listeners run on the calling thread.
        if (now - askedPhoneAt < 30_000L) return
        askedPhoneAt = now
        Handler(Looper.getMainLooper()).post { if (run.open) accessRequested = true }
        needPhone.forEach { runCatching { it() } }
    }

    fun phoneTurnedOn() {
        phoneOn.forEach { runCatching { it() } }
    }

    // Stops location updates, clears the WebView's geolocation grants and
    // notifies the turned-off listeners.
    internal fun revokeAll() {
        AppLocation.stop()
        // Clearing the grants is guarded, so a failure there still lets the listeners run.
        runCatching { GeolocationPermissions.getInstance().clearAll() }
        offListeners.forEach { runCatching { it() } }
    }
}
