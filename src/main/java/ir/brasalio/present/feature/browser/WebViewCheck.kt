/*
 * Works out whether the device's WebView engine is usable and helps the user repair it. The
 * context overload asks the active provider for its package and version. The string overload turns
 * the major version into an OK, OLD or UNUSABLE level with a user message. webViewProblem reduces
 * that to a message or null. The resolved packageName feeds webViewStores, openWebViewStore and
 * openWebViewSettings, so store links and the app-info page target the provider actually found.
 */
package ir.brasalio.present.feature.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.webkit.WebViewCompat
import ir.brasalio.present.core.designsystem.SecondaryButton

/** From this WebView major version on, the engine is considered fully working. */
const val WEBVIEW_MIN_MAJOR = 80

/** Below this WebView major version, the engine is considered unusable. */
const val WEBVIEW_SCRIPT_MIN_MAJOR = 60

/**
 * Default provider package, used whenever the provider reports no package or a blank one.
 */
const val WEBVIEW_PACKAGE = "com.google.android.webview"

/**
 * Classifies the WebView provider by the major part of [versionName]
 * (e.g. `"134.0.6998.135"`); `null` means the provider is missing or disabled.
 */
fun webViewState(versionName: String?, packageName: String? = WEBVIEW_PACKAGE): WebViewState {
    // A null or blank package falls back to the default, so a failed provider query still yields
    // valid store links and a valid settings target.
    val pkg = packageName?.takeIf { it.isNotBlank() } ?: WEBVIEW_PACKAGE
    // Only the text before the first dot counts, so "134.0.6998.135" gives 134. A null or
    // non-numeric value gives null.
    val major = versionName?.substringBefore('.')?.trim()?.toIntOrNull()
    return when {
        // A null major covers both a missing provider and a version that can't be parsed, and both
        // get the same not-installed-or-disabled message.
        major == null -> WebViewState(
            level = WebViewLevel.UNUSABLE,
            message = "«Android System WebView» روی این گوشی نصب یا فعال نیست؛ مرورگر داخل Cupi بدون آن کار نمی‌کند. آن را از یکی از فروشگاه‌های زیر نصب یا به‌روز کنید، یا اگر غیرفعال است، فعالش کنید.",
            majorVersion = null,
            packageName = pkg,
        )
        // The lower threshold must be checked first. 59 is UNUSABLE, 60 and 79 are OLD, and 80 is
        // OK.
        major < WEBVIEW_SCRIPT_MIN_MAJOR -> WebViewState(
            level = WebViewLevel.UNUSABLE,
            message = "«Android System WebView» این گوشی خیلی قدیمی است (نسخه\u0654 $major) و مرورگر داخل Cupi با آن کار نمی‌کند. آن را از یکی از فروشگاه‌های زیر به‌روز کنید؛ رایگان است و چند دقیقه طول می‌کشد.",
            majorVersion = major,
            packageName = pkg,
        )
        // OLD still lets the browser run; only the message warns that some sites may fail.
        major < WEBVIEW_MIN_MAJOR -> WebViewState(
            level = WebViewLevel.OLD,
            message = "«Android System WebView» این گوشی قدیمی است (نسخه\u0654 $major). مرورگر Cupi کار می‌کند، ولی سایت‌هایی مثل اسنپ با این نسخه درست باز نمی‌شوند. آن را از یکی از فروشگاه‌های زیر به‌روز کنید.",
            majorVersion = major,
            packageName = pkg,
        )
        else -> WebViewState(
            level = WebViewLevel.OK,
            message = "",
            majorVersion = major,
            packageName = pkg,
        )
    }
}

/**
 * Best-effort query of the active WebView provider. Returns an UNUSABLE state
 * if the query itself fails.
 */
fun webViewState(context: Context): WebViewState {
    // Treat a failing provider query as an unknown provider.
    val info = runCatching { WebViewCompat.getCurrentWebViewPackage(context) }.getOrNull()
    // If the query failed, both arguments are null, which gives UNUSABLE with the default package.
    return webViewState(info?.versionName, info?.packageName)
}

/**
 * Non-null only when the WebView engine is too old or unusable; the message
 * describes the problem.
 */
fun webViewProblem(context: Context): String? {
    val state = webViewState(context)
    // Both OLD and UNUSABLE return their message. OK maps to null rather than its empty message,
    // so callers can test for null.
    return when (state.level) {
        WebViewLevel.OK -> null
        else -> state.message
    }
}

/**
 * Stores offering "Android System WebView", each with a deep link into the
 * store app and a web page as fallback.
 */
fun webViewStores(webViewPackage: String): List<WebViewStore> = listOf(
    WebViewStore(
        label = "کافه‌بازار",
        storePackage = "com.farsitel.bazaar",
        appLink = "bazaar://details?id=$webViewPackage",
        webPage = "https://cafebazaar.ir/app/$webViewPackage",
    ),
    WebViewStore(
        label = "مایکت",
        storePackage = "ir.mservices.market",
        appLink = "myket://details?id=$webViewPackage",
        webPage = "https://myket.ir/app/$webViewPackage",
    ),
    WebViewStore(
        label = "گوگل‌پلی",
        storePackage = "com.android.vending",
        appLink = "market://details?id=$webViewPackage",
        webPage = "https://play.google.com/store/apps/details?id=$webViewPackage",
    ),
)

/**
 * Tries the store's app via its deep link first, then falls back to the web
 * page. Returns `false` if neither can be opened
 * ([ActivityNotFoundException]/[SecurityException]).
 */
fun openWebViewStore(context: Context, store: WebViewStore): Boolean {
    // setPackage pins the deep link to the store app. If that app is absent, startActivity throws
    // ActivityNotFoundException and the web page is tried next.
    val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(store.appLink))
        .setPackage(store.storePackage)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // This intent sets no package, so any app that handles https can open it.
    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(store.webPage))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // any stops at the first launch that works, so the web page opens only when the store app
    // could not, and at most one activity starts. NEW_TASK allows launching from a non-Activity
    // context.
    return listOf(appIntent, webIntent).any { intent ->
        try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}

/** Opens the system "App info" page for the given package. Returns false if it cannot. */
fun openWebViewSettings(context: Context, webViewPackage: String): Boolean {
    // Any launch failure counts as unavailable.
    return try {
        // The package: URI selects the details screen of that one app, where a disabled provider
        // can be re-enabled.
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$webViewPackage"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (_: RuntimeException) {
        // RuntimeException covers both ActivityNotFoundException and SecurityException, which
        // openWebViewStore catches separately.
        false
    }
}

/** The ways to mend the WebView of [state]: each store's page for its package, then its app-info page. */
@Composable
internal fun WebViewRepair(state: WebViewState) {
    val context = LocalContext.current
    webViewStores(state.packageName).forEach { store ->
        SecondaryButton(store.label, { openWebViewStore(context, store) }, Modifier.padding(top = 6.dp).testTag("browser-webview-store"))
    }
    SecondaryButton("تنظیمات WebView", { openWebViewSettings(context, state.packageName) }, Modifier.padding(top = 6.dp).testTag("browser-webview-settings"))
}
