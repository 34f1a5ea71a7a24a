/*
 * Shows a framed, scaled preview of the executor's browser page, with action buttons below it that
 * depend on who is in control. The frame is 160 dp collapsed or a height derived from the screen
 * when expanded. While the executor is driving (no takeover and not paused), a transparent overlay
 * forwards touches through forwardPointerEvents. The button row depends on executor state:
 * takeover, needsResume, or driving with canTakeControl.
 */
package ir.brasalio.present.feature.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun BrowserPreview(
    executor: BrowserRelayExecutor,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    onVisible: (Boolean) -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme
    val frame = RoundedCornerShape(16.dp)
    // Driving needs both conditions, so a paused executor with no takeover is not driving and gets
    // no overlay or take-control button.
    val driving = executor.takeover == null && !executor.paused
    // The expanded frame uses the smaller factor. The same factor goes to ZoomedPage and to the
    // overlay's pointer forwarding, so touch handling matches the rendered scale.
    val zoom = if (expanded) FULL_ZOOM else PREVIEW_ZOOM

    // Keyed on executor, so a new executor first disposes (reporting false), then reports true
    // again; callers see a false/true pair rather than nothing.
    DisposableEffect(executor) {
        onVisible(true)
        onDispose {
            onVisible(false)
        }
    }

    // ارتفاع قاب باز: ۶۲٪ ارتفاع صفحه، محدود به بازهٔ ۴۴۰ تا ۶۴۰ dp
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // Worked numbers: an 800 dp screen gives 496 dp; 600 dp gives 372, raised to 440; 1200 dp
    // gives 744, capped at 640.
    val tall = (screenHeight * 0.62f).dp.coerceIn(440.dp, 640.dp)
    Column(
        modifier.fillMaxWidth().testTag("browser-preview"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val frameH = if (expanded) tall else 160.dp
        Box(
            Modifier
                .fillMaxWidth()
                .height(frameH)
                .clip(frame)
                .border(0.8.dp, colors.outlineVariant, frame)
                .background(colors.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            ZoomedPage(executor, zoom, executor.previewFocus, Modifier.fillMaxSize())
            // در حالت رانندگی، لایه‌ای روی پیش‌نمایش رویدادهای لمسی را می‌گیرد
            if (driving) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .testTag("browser-preview-no-touch")
                        .pointerInput(executor, zoom) {
                            // pointerInput is keyed on the executor and zoom, so a new executor or
                            // a change of expanded restarts this handler instead of keeping the
                            // stale one.
                            awaitPointerEventScope { forwardPointerEvents(executor, zoom) }
                        },
                )
            }
            // Only the exact string "site_down" shows the card. Its retry reloads the browser and
            // leaves the overlay and buttons untouched.
            if (executor.browser.mainFrameError == "site_down") {
                SiteDownCard(onRetry = { executor.browser.reload() })
            }
        }

        // در حالت واگذاری: تحویل دوباره یا رد کردن
        if (executor.takeover != null) {
            // The if/else chain puts takeover first, then needsResume, then driving, so at most
            // one control row appears. Each button calls endTakeover with true or false.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ir.brasalio.present.core.designsystem.PrimaryButton("تحویل به Cupi", { executor.endTakeover(true) }, Modifier.weight(1f))
                ir.brasalio.present.core.designsystem.SecondaryButton("انجام نمی\u200cدهم", { executor.endTakeover(false) }, Modifier.weight(1f))
            }
        } else if (executor.needsResume) {
            // The scope belongs to this branch's composition, so a pending resumeControl is
            // cancelled if the branch disappears. Launching lets the suspend call run from a plain
            // click callback.
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            ir.brasalio.present.core.designsystem.PrimaryButton(
                "کنترل رو بده به Cupi",
                { scope.launch { resumeControl(executor) } },
                Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        } else if (driving && executor.canTakeControl) {
            val scope = androidx.compose.runtime.rememberCoroutineScope()
            ir.brasalio.present.core.designsystem.SecondaryButton(
                "کنترل رو از Cupi بگیر",
                { takeControl(scope, executor) },
                Modifier.fillMaxWidth().padding(top = 8.dp).testTag("browser-take-control"),
            )
        }
    }
}
