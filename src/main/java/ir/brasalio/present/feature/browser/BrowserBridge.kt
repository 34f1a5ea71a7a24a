/*
 * The card's way into the executor that is running: a sign-in or checkout card hands its values to
 * the page through it, ends its login when it goes away, and drops its flow to show the page.
 */
package ir.brasalio.present.feature.browser

/** Where a sign-in stands after a card's values went into the page. */
internal class LoginState(val step: SigninStep)

internal object BrowserBridge {
    /** The executor the shell made, while it lives. */
    @Volatile
    var executor: BrowserRelayExecutor? = null

    private fun running() = checkNotNull(executor) { "no browser" }

    /** Forgets what was typed into [refs]. */
    fun endLogin(refs: Collection<String>) {
        executor?.forget(refs)
    }

    /** Fills the sign-in fields of [asked] and presses its button; the step the form was at. */
    suspend fun submitLogin(asked: BrowserRequest, values: Map<String, String>): Result<LoginState> = runCatching {
        val result = running().send(asked, values)
        check(result == "ok") { result }
        LoginState(signinStep(asked.fields.map { it.second }))
    }

    /** Fills a payment or presses a confirmed control; the page's address when it moved on to a gateway, else "". */
    suspend fun submitCheckout(asked: BrowserRequest, values: Map<String, String>): Result<String> = runCatching {
        val executor = running()
        if (asked.kind == BrowserRequest.Kind.COMMIT && asked.fields.isEmpty()) {
            executor.decide(true)
            return@runCatching ""
        }
        val result = executor.send(asked, values)
        check(result == "ok") { result }
        executor.browser.url?.takeIf { paymentPage(it) }.orEmpty()
    }

    /** Drops the waiting card; false while its values are still going into the page. */
    fun abort(): Boolean = executor?.abort() ?: false
}

/** Keeps the non-blank values of the [required] fields, trimmed. */
internal fun Map<String, String>.sendFields(required: Set<String>): Map<String, String> =
    filterKeys { it in required }.mapValues { it.value.trim() }.filterValues { it.isNotEmpty() }

/** A card shown in the chat for what the browser did. */
data class Prompt(
    val type: String,
    val session: String,
    val id: String,
    val title: String,
    val text: String,
    val kind: CardKind,
    val choices: List<String>,
    val table: String? = null,
    val url: String? = null,
)

enum class CardKind { TEXT, LINK }
