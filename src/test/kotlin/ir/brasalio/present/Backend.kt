package ir.brasalio.present

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
 */
fun backend(): String {
    AndroidKeyStoreStandIn.install()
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
