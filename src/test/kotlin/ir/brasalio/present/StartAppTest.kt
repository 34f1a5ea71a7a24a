/*
 * Launches MainActivity from the package's launch intent on a 411 by 891 dp xxhdpi screen with
 * native graphics. After two seconds of test clock, it draws the window's decor view into a bitmap
 * saved as a PNG and prints every text in the semantics tree. The check on the texts fails the run
 * if the first screen shows no text at all.
 */
package ir.brasalio.present

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: the app launched as a phone launches it, against the backend stand-in. Saves
 * the screen as target/start/screen.png and prints the text on it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAppTest {
    @get:Rule val compose = phoneComposeRule()

    @Test fun startsTheApp() {
        // Prints whatever backend() returns.
        println("backend stand-in: ${backend()}")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.mainClock.advanceTimeBy(2_000)
            // Waits for recomposition after the clock jump, so the picture and the texts come from
            // the same settled screen.
            compose.waitForIdle()
            val root = compose.onRoot()
            // Creates target/start first so the write below does not fail when the folder is
            // missing.
            val file = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Native graphics mode draws real pixels, and the bitmap takes the decor view's
                // laid-out size.
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                // PNG is lossless, so the quality of 100 has no effect.
                file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val texts = root.fetchSemanticsNode().texts()
            check(texts.isNotEmpty())
            println("screen: ${file.absolutePath}")
            println("text on the screen:")
            texts.forEach { println("  $it") }
        }
    }
}
