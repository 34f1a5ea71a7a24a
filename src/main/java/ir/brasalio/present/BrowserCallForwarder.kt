/*
 * Gives browser calls a single invocable entry point to a non-null executor.
 */
package ir.brasalio.present

import ir.brasalio.present.feature.browser.BrowserRelayExecutor
import java.util.UUID

// Передаёт браузерный вызов исполнителю.
internal class BrowserCallForwarder(
    private val browser: BrowserRelayExecutor,
) {
    suspend operator fun invoke(
        run: Long,
        exchange: UUID,
        operation: String,
    ) {
        // Arguments pass through unchanged, and any exception from handle reaches the caller.
        browser.handle(run, exchange, operation)
    }
}
