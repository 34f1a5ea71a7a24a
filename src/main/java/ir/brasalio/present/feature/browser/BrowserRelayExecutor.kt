package ir.brasalio.present.feature.browser

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

private const val API_BUDGET_MS = 18000L
private const val LOCATION_LEASE_MS = 600000L
private const val OPEN_FOR_API_MS = 9000L

@Composable
fun rememberBrowserRelayExecutor(post: suspend (String, JSONObject) -> JSONObject): BrowserRelayExecutor? {
    val context = LocalContext.current
    val executor = remember(context, post) {
        runCatching { BrowserRelayExecutor(context, post) }
            .onFailure { GeoLog.note("webview", "create failed ${it.javaClass.simpleName}") }
            .getOrNull()
    }
    DisposableEffect(executor) { onDispose { executor?.close() } }
    return executor
}
