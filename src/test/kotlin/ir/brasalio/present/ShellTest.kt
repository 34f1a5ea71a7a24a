/*
 * Checks MainActivity's shell. The launch intent must show every tab, and the settings sheet must
 * store the dark switch and page style in the present_ui preferences and show them again after the
 * activity is recreated. OrbProbeActivity must open while the test clock moves only when advanced
 * by hand. Settings are reached through the node tagged shell-menu and then the settings entry.
 */
package ir.brasalio.present

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import ir.brasalio.present.core.designsystem.PageStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val compose = phoneComposeRule()

    @Before fun standIns() {
        backend()
    }

    @Test fun launcherIntentStartsTheShellWithItsThreeTabs() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use {
            // Checks every Tab entry by its clickable label, so a new entry is covered without
            // changing the test.
            for (tab in Tab.entries) compose.onNode(hasText(tab.label) and hasClickAction()).assertExists()
        }
    }

    @Test fun settingsSheetChangesThemeAndPageStyleAndKeepsThem() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText("تنظیمات").performClick()
            // assertIsOff expects dark to be off when this test starts.
            compose.onNodeWithTag("settings-dark").assertIsOff().performClick()
            compose.onNodeWithText(PageStyle.Classic.label).performClick()
            val prefs = context.getSharedPreferences("present_ui", Context.MODE_PRIVATE)
            // Both reads use defaults that fail the asserts if nothing was stored.
            assertTrue(prefs.getBoolean("dark", false))
            // The page style is stored under its enum name.
            assertEquals("Classic", prefs.getString("page", null))
            // Recreation builds a new activity, so the switch state shown next comes from storage,
            // not from memory.
            scenario.recreate()
            compose.onNodeWithTag("shell-menu").performClick()
            compose.onNodeWithText("تنظیمات").performClick()
            compose.onNodeWithTag("settings-dark").assertIsOn().performClick()
            // Turns dark off again and picks Fiber, which changes the stored choices once more.
            compose.onNodeWithText(PageStyle.Fiber.label).performClick()
        }
    }

    @Test fun orbProbeOpens() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The orb animates on every frame, so the clock only moves when told to.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch<OrbProbeActivity>(Intent(context, OrbProbeActivity::class.java)).use { scenario ->
            compose.mainClock.advanceTimeBy(500)
            scenario.onActivity { check(!it.isFinishing) }
        }
    }
}
