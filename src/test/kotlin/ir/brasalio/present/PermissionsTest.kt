/*
 * Checks the permission screens of the main activity through Compose semantics under Robolectric.
 * It covers three things: the first-run intro, which must be dismissed once and is then remembered
 * in the present_ui preferences; the Permissions destination, whose switches either ask at run
 * time or open the system settings; and the switchAction decision table behind those switches.
 * Each UI test launches MainActivity from the package's launch intent. Grants are simulated
 * through the application shadow, and the main looper is then advanced so the screen can notice
 * them.
 */
package ir.brasalio.present

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PermissionsTest {
    @get:Rule val compose = phoneComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Calls backend() before each test, ahead of any launch.
     */
    @Before fun standIns() {
        backend()
    }

    /**
     * Launches the app the way the home-screen launcher would, with the package's own launch
     * intent; the !! fails the test at once if there is no such intent.
     */
    private fun launch() = ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)

    @Test fun firstRunShowsTheIntroUntilContinue() {
        val ui = context.getSharedPreferences("present_ui", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the intro is sure to show on the launch that follows.
        ui.edit().putBoolean("permissions_intro_done", false).commit()
        launch().use {
            compose.onNodeWithTag("permissions-intro").assertExists()
            compose.onNodeWithTag("permissions-continue").performScrollTo().performClick()
            // Only the clickable Home entry of the tab bar proves the intro is gone and the shell
            // is showing.
            compose.onNode(hasText(Tab.Home.label) and hasClickAction()).assertExists()
        }
        // Read after the scenario closes, so the flag must really have been stored, not just held
        // by the screen.
        assertTrue(ui.getBoolean("permissions_intro_done", false))
    }

    @Test fun theDestinationListsPermissionsAndItsSwitchesAskThenOpenSettings() {
        launch().use { scenario ->
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText(Destination.Permissions.label).performClick()
            // Only permissions whose needed() is true are listed, so the check applies the same
            // filter.
            for (permission in AppPermission.entries.filter { it.needed() }) compose.onNodeWithText(permission.title).assertExists()
            // Not granted and never asked: the switch asks for the permission at run time.
            compose.onNodeWithTag("permission-switch-Microphone").assertIsOff().performClick()
            scenario.onActivity {
                // lastRequestedPermission is Robolectric's record of the activity's latest
                // run-time request, so this proves the switch asked rather than opening settings.
                val request = shadowOf(it).lastRequestedPermission
                assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
            }
            shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Advances the main looper by 1.1 s so anything scheduled on it after the grant runs
            // before the switch is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
            // The assertion throws until the switch shows on; runCatching turns that into false,
            // so waitUntil keeps polling for up to 5 s.
            compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("permission-switch-Microphone").assertIsOn() }.isSuccess }
            // Turning a granted permission off can only be done in the system's settings.
            compose.onNodeWithTag("permission-switch-Microphone").performClick()
            // Robolectric records activities the app starts in the application shadow, and this
            // reads the next one.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context).nextStartedActivity.action)
            // The browser's own location switch waits for the app's location permission.
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
            val browserSwitch = compose.onNodeWithTag("permission-switch-browser-location").performScrollTo()
            compose.waitUntil(5_000) { runCatching { browserSwitch.assertIsEnabled() }.isSuccess }
            // The switch is enabled only after the location grant; the click then turns it on
            // directly, with no dialog.
            browserSwitch.performClick().assertIsOn()
        }
    }

    /**
     * The positional arguments are granted, wantOn, runtime, askedBefore and showRationale, in
     * that order; each assertion covers one branch of the decision.
     */
    @Test fun switchDecisions() {
        // Already as wanted: nothing to do.
        assertEquals(SwitchAction.None, switchAction(granted = true, wantOn = true, runtime = true, askedBefore = false, showRationale = false))
        // Off can only be turned in settings.
        assertEquals(SwitchAction.OpenSettings, switchAction(true, false, true, false, false))
        // No run-time dialog for it.
        assertEquals(SwitchAction.OpenSettings, switchAction(false, true, false, false, false))
        // Asked before and refused for good.
        assertEquals(SwitchAction.OpenSettings, switchAction(false, true, true, true, false))
        // Asked before, but the system still explains: ask again; never asked: ask.
        assertEquals(SwitchAction.Request, switchAction(false, true, true, true, true))
        assertEquals(SwitchAction.Request, switchAction(false, true, true, false, false))
    }
}
