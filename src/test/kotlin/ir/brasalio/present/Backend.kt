package ir.brasalio.present

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.URI
import stubs.backend.StubBackend

/** Starts the backend stand-in on the loopback address that the build's API_URL names. */
fun backend(): String {
    val url = URI(BuildConfig.API_URL)
    check(url.host == "127.0.0.1" || url.host == "localhost") { "API_URL must point at the stand-in on loopback: ${BuildConfig.API_URL}" }
    StubBackend.ensure(url.port)
    return BuildConfig.API_URL
}

/** The texts on the screen, in the order a reader meets them. */
fun SemanticsNode.texts(): List<String> {
    val own = (config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)
    return own + children.flatMap { it.texts() }
}
