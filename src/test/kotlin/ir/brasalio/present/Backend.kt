package ir.brasalio.present

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import android.content.Context
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.json.JSONObject
import org.robolectric.Robolectric
import stubs.backend.StubBackend
import stubs.device.AndroidKeyStoreStandIn
import stubs.shops.StubShops

/**
 * Does the phone's process start-up that Robolectric leaves out (the manifest's start-up provider,
 * which initialises WorkManager), then starts the stand-ins: the backend on the loopback address
 * that the build's API_URL names, the shops the chat's product sheet reads, and the device keystore.
 * The app starts past its first-run permissions intro, as on a phone where it was set up (the
 * intro's own test clears this).
 */
fun backend(): String {
    AndroidKeyStoreStandIn.install()
    // Each test is a fresh start of the app: the background sources, the live notifications
    // runtime, WorkManager and the start-up's record of it of an earlier test (kept in statics,
    // bound to its application) are let go, and the process start-up runs again.
    listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")
        .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "ir.brasalio.present.androidx-startup")
    // The host empties the main looper between tests, which a phone's never does. Compose's
    // process-wide UI dispatcher posts its wake-up there only when none is pending, so a wake-up
    // lost that way left it idle for good, and with it the global snapshot's notices: a change
    // made outside a composition, such as a page's host, no longer reached the screen. It is
    // posted again here.
    val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
    val pending = ui.javaClass.getDeclaredField("scheduledTrampolineDispatch").apply { isAccessible = true }
    if (pending.getBoolean(ui)) {
        pending.setBoolean(ui, false)
        ui.dispatch(EmptyCoroutineContext, Runnable {})
        println("[start] posted again the UI dispatcher's wake-up that the host dropped")
    }
    NotifyBackground::class.java.getDeclaredField("made").apply { isAccessible = true }.set(null, null)
    NotifyRuntime::class.java.getDeclaredField("current").apply { isAccessible = true }.let { field ->
        (field.get(null) as NotifyRuntime?)?.stop()
        field.set(null, null)
    }
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("present_ui", Context.MODE_PRIVATE)
        .edit().putBoolean("permissions_intro_done", true).commit()
    val url = URI(BuildConfig.API_URL)
    check(url.host == "127.0.0.1" || url.host == "localhost") { "API_URL must point at the stand-in on loopback: ${BuildConfig.API_URL}" }
    StubBackend.ensure(url.port)
    StubShops.ensure()
    return BuildConfig.API_URL
}

/**
 * The compose rule with the composition and its effects on the main thread, as on a phone. The
 * rule's default runs them unconfined, so an effect back from a network call goes on writing state
 * and composing on the network's thread, alongside the main thread's measure.
 */
@OptIn(ExperimentalTestApi::class)
fun phoneComposeRule(): ComposeTestRule = createEmptyComposeRule(object : MainThreadTestDispatcher() {})

/** The texts on the screen, in the order a reader meets them. */
fun SemanticsNode.texts(): List<String> {
    val own = (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)
    return own + children.flatMap { it.texts() }
}

/** Calls one of the stand-in's own admin endpoints (GET, or POST with [body]). */
fun stub(path: String, body: String? = null): JSONObject {
    val connection = URL(BuildConfig.API_URL + path).openConnection() as HttpURLConnection
    if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
}

/** The sign-in code that the stand-in printed for [phone]. */
fun otp(phone: String): String = stub("stub/otp?phone=" + URLEncoder.encode(phone, "UTF-8")).getString("code")
