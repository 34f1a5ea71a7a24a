/*
 * Serializes the held preferences to JSON and passes them to the runtime's patch callback; when
 * that callback is null, the call does nothing.
 */
package ir.brasalio.present

import ir.brasalio.present.feature.notify.NotifyPrefs

/** Pushes the current notification preferences through the runtime's patch hook, if one is set. */
private class NotifyPrefsPush(
    private val runtime: NotifyRuntime,
    private val prefs: NotifyPrefs,
) {
    suspend operator fun invoke() {
        val patch = runtime.patchPrefs ?: return
        patch(prefs.toJson())
    }
}
