package ir.brasalio.present

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import stubs.backend.StubBackend
import stubs.device.AndroidKeyStoreStandIn
import stubs.shops.StubShops

/**
 * Starts the stand-ins: the backend on the loopback address that the build's API_URL names, the
 * shops the chat's product sheet reads, and the device keystore.
 * The app starts past its first-run permissions intro, as on a phone where it was set up (the
 * intro's own test clears this).
 */
fun backend(): String {
    AndroidKeyStoreStandIn.install()
    // Each test is a fresh start of the app: the background sources and the live notifications
    // runtime of an earlier test (kept in statics, bound to its application) are let go.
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
