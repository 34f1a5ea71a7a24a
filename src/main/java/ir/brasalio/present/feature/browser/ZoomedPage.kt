/*
 * Shows one browser view, owned by the relay executor, inside Compose, either at its natural size
 * or scaled and scrolled to a focus point. adoptBrowser moves that single view into whichever host
 * is updating, dropping the host's other children and clearing transforms left by the previous
 * parent. ZoomedPage adopts first and then applies its own size, scale and offset, which
 * previewYOffset computes. groupDigits is a separate helper that formats digit strings for
 * display.
 */
package ir.brasalio.present.feature.browser

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.min

/**
 * Shows the relay's browser scaled by [zoom], laid out at the panel's width and at least a phone
 * screen's height, and scrolled so that the point at [focus] of the page sits in the middle of the panel.
 */
@Composable
internal fun ZoomedPage(executor: BrowserRelayExecutor, zoom: Float, focus: Float, modifier: Modifier = Modifier) {
	val configuration = LocalConfiguration.current
	val density = LocalDensity.current
	// The screen height is floored at 480 dp before it is converted to pixels.
	val phoneHeightPx = density.run { configuration.screenHeightDp.coerceAtLeast(480).dp.roundToPx() }
	BoxWithConstraints(modifier) {
		val panelWidth = with(density) { maxWidth.roundToPx() }
		val panelHeight = with(density) { maxHeight.roundToPx() }
		// At least as tall as the phone screen, and tall enough to fill the panel once zoomed.
		val pageHeight = maxOf(phoneHeightPx, (panelHeight / zoom).toInt())
		// The update block adopts before setting transforms, because adopting into a new parent
		// resets scale and translation. The pivot at top-centre keeps the scaled page anchored to
		// the top, so translationY alone does the scrolling.
		AndroidView(
			factory = { ctx -> FrameLayout(ctx).apply { clipChildren = true } },
			modifier = Modifier.fillMaxSize(),
			onRelease = { it.removeAllViews() },
			update = { host ->
				adoptBrowser(host, executor.browser)
				executor.browser.layoutParams = FrameLayout.LayoutParams(panelWidth, pageHeight)
				executor.browser.pivotX = panelWidth / 2f
				executor.browser.pivotY = 0f
				executor.browser.scaleX = zoom
				executor.browser.scaleY = zoom
				executor.browser.translationY = previewYOffset(panelHeight, (pageHeight * zoom).toInt(), focus)
				executor.browser.requestLayout()
			},
		)
	}
}

/**
 * Places the focused point at the centre of the frame, then clamps the result so the page never leaves
 * blank space at either end of the frame.
 */
internal fun previewYOffset(frameHeight: Int, pageHeight: Int, focus: Float): Float {
	// With a 1000 px frame and a 3000 px page, focus 0.5 gives 500 − 1500 = −1000, which is inside
	// [−2000, 0]. Focus 0.1 gives 200, which is clamped to 0.
	val centred = frameHeight / 2f - pageHeight * focus
	val maxOffset = 0f
	// When the page is shorter than the frame, both bounds are 0, so the page stays pinned to the
	// top.
	val minOffset = min(0, frameHeight - pageHeight).toFloat()
	return centred.coerceIn(minOffset, maxOffset)
}

/**
 * Embeds the relay's browser view on screen, and removes it from the host again when the view is released.
 */
@Composable
internal fun BrowserHost(executor: BrowserRelayExecutor, modifier: Modifier = Modifier) {
	AndroidView(
		factory = { ctx -> FrameLayout(ctx) },
		modifier = modifier,
		onRelease = { it.removeAllViews() },
		update = { host -> adoptBrowser(host, executor.browser) },
	)
}

/**
 * Leaves the host holding only the browser, fitted to the host's size.
 */
internal fun adoptBrowser(host: ViewGroup, browser: View) {
	// Walks backwards so that each removal doesn't shift the indices still to be visited.
	for (i in host.childCount - 1 downTo 0) {
		if (host.getChildAt(i) != browser) host.removeViewAt(i)
	}
	// A browser already in this host keeps its transforms, so repeated updates don't undo the
	// zoom.
	if (browser.parent === host) return

	// Detach the browser from its previous parent and clear what that parent left on it.
	(browser.parent as? ViewGroup)?.removeView(browser)
	browser.scaleX = 1f
	browser.scaleY = 1f
	browser.translationX = 0f
	browser.translationY = 0f
	if (browser.layerType != View.LAYER_TYPE_NONE) browser.setLayerType(View.LAYER_TYPE_NONE, null)
	host.addView(browser, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
	browser.requestLayout()
	browser.invalidate()
}

/**
 * Splits the string into groups of three characters from the right, joined by the Arabic thousands
 * separator, and turns ASCII digits into Persian ones. Other characters are kept as they are.
 */
internal fun groupDigits(digits: String): String {
	// "1234567" reversed gives "7654321", chunked gives 765/432/1, then joined and reversed gives
	// "1٬234٬567".
	val grouped = digits.reversed().chunked(3).joinToString("٬").reversed()
	// The Persian digits are contiguous, so adding a digit's offset from '0' to '۰' gives the
	// matching Persian digit.
	return grouped.map { char ->
		when (char) {
			in '0'..'9' -> '۰' + (char - '0')
			else -> char
		}
	}.joinToString("")
}
