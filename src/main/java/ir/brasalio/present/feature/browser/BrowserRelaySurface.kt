/*
 * Renders the live browser relay driven by a BrowserRelayExecutor in one of three modes chosen by
 * the visible and compact flags. Hidden mode keeps the executor's web host composed but invisible
 * and off screen. Compact mode fills the space with the host alone. Full mode stacks a status
 * banner or panel, tab switcher, optional details and the zoomed page. The executor's takeover and
 * paused state decide the banner, back handling and whether touches on the page are blocked.
 */
package ir.brasalio.present.feature.browser

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.presentPageBrush

internal const val FULL_ZOOM = 0.6f
internal const val PREVIEW_ZOOM = 0.8f

@Composable
fun BrowserRelaySurface(
    executor: BrowserRelayExecutor,
    visible: Boolean = false,
    compact: Boolean = false,
    previewVisible: Boolean = false,
    onClose: () -> Unit = {},
    details: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val userControl = executor.paused
    // Back closes the surface only when it is shown and the model is in control; during a takeover
    // or while paused this handler is disabled.
    BackHandler(enabled = visible && executor.takeover == null && !userControl, onBack = onClose)
    SecureWindow(executor.pageHost.isNotEmpty() && paymentPage("https://${executor.pageHost}/"))

    // Read once so the banner choice and the overlay decision below see the same value in this
    // composition.
    val takeover = executor.takeover
    if (!visible) {
        // While the live view is hidden, keep a transparent 1dp host whose WebView is
        // laid out at screen size and shifted off screen, unless a preview shows it.
        val windowConfiguration = LocalConfiguration.current
        // Sizes have a floor of 320 by 480 dp, so a reported width of 280 becomes 320.
        val hostWidth = windowConfiguration.screenWidthDp.coerceAtLeast(320).dp
        val hostHeight = windowConfiguration.screenHeightDp.coerceAtLeast(480).dp
        if (!previewVisible) {
            Box(
                modifier = Modifier
                    .size(1.dp)
                    .alpha(0f)
                    .testTag("browser-relay-surface")
            ) {
                // Unbounded wrapContentSize lets the host measure at full screen size inside the
                // 1dp box, and the offset of minus three widths, for example minus 1080dp on a
                // 360dp screen, places it wholly left of the screen.
                BrowserHost(
                    executor = executor,
                    modifier = Modifier
                        .wrapContentSize(align = Alignment.TopStart, unbounded = true)
                        .requiredSize(hostWidth, hostHeight)
                        .absoluteOffset(x = hostWidth * -3f),
                )
            }
        }
        // Returning here keeps hidden mode from composing any banner, tab switcher or overlay.
        return
    }
    // Compact mode shows the bare host without banners or the touch-blocking overlay, so the page
    // receives touches directly.
    if (compact) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("browser-relay-surface")
        ) {
            BrowserHost(
                executor = executor,
                modifier = Modifier.fillMaxSize(),
            )
        }
        return
    }

    val colors = MaterialTheme.colorScheme
    // This scope is bound to this composition, so work the panel launches in it is cancelled when
    // the full view leaves composition.
    val scope = rememberCoroutineScope()
    val webBounds = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(presentPageBrush())
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("browser-relay-surface"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Ignore touches delivered while another window obscures this view.
        LocalView.current.filterTouchesWhenObscured = true
        // Banner priority is a takeover request first, then the paused user-control state,
        // otherwise the regular relay panel.
        if (takeover != null) {
            TakeoverBanner(
                executor = executor,
                reason = takeover,
            )
        } else if (userControl) {
            UserControlBanner(executor = executor)
        } else {
            PanelCard(
                modifier = Modifier.fillMaxWidth(),
                radius = 20.dp,
                padding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            ) {
                BrowserRelaySurfaceContent(executor, scope, colors, onClose)
            }
        }
        TabSwitcher(executor)
        if (details != null) {
            PanelCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("live-task-details"),
                radius = 20.dp,
                padding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            ) {
                details()
            }
        }
        // weight gives the page all height left after the banner, tabs and details, and clipping
        // before the border trims the page to the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(webBounds)
                .border(0.8.dp, colors.outlineVariant, webBounds)
                .background(colors.surface)
        ) {
            ZoomedPage(executor, FULL_ZOOM, focus = 0f, modifier = Modifier.fillMaxSize())
            // The overlay exists only while the model drives the page; during a takeover or pause
            // it is removed and the page takes touches.
            if (takeover == null && !userControl) {
                // Transparent overlay above the WebView while the model owns the page.
                // It changes no pixels; it only consumes user touches so the page
                // cannot receive them.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("browser-no-touch")
                        .semantics(mergeDescendants = false) {
                            contentDescription = "\u0646\u0645\u0627\u06cc \u0632\u0646\u062f\u0647\u0654 \u0645\u0631\u0648\u0631\u06af\u0631\u061b \u0641\u0642\u0637 Cupi \u0622\u0646 \u0631\u0627 \u06a9\u0646\u062a\u0631\u0644 \u0645\u06cc\u200c\u06a9\u0646\u062f"
                        }
                        .pointerInput(Unit) {
                            awaitPointerEventScope {
                                // The loop runs until the pointerInput coroutine is cancelled,
                                // which happens when the overlay leaves composition.
                                while (true) {
                                    awaitPointerEvent().changes.forEach { it.consume() }
                                }
                            }
                        }
                )
            }
        }
    }
}
