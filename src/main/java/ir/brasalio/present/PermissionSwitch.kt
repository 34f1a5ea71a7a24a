/*
 * Pure decision helpers for permission toggles that map grant state and user intent to an action
 * or a display state.
 */
package ir.brasalio.present

internal fun switchAction(
    granted: Boolean,
    wantOn: Boolean,
    runtime: Boolean,
    askedBefore: Boolean,
    showRationale: Boolean,
): SwitchAction =
    when {
        // The branches run in order, so a state that already matches wins and any switch-off goes
        // to settings.
        wantOn == granted -> SwitchAction.None
        !wantOn -> SwitchAction.OpenSettings
        !runtime -> SwitchAction.OpenSettings
        // Asked before with no rationale to show is treated as a permanent denial, e.g.
        // askedBefore=true, showRationale=false gives OpenSettings.
        askedBefore && !showRationale -> SwitchAction.OpenSettings
        else -> SwitchAction.Request
    }

/** The browser-location toggle shows its saved preference, but only while the
 *  app location permission still allows it. */
internal fun browserLocationSwitch(appLocationGranted: Boolean, savedOn: Boolean): BrowserLocationSwitch =
    BrowserLocationSwitch(
        enabled = appLocationGranted,
        checked = appLocationGranted && savedOn,
    )
