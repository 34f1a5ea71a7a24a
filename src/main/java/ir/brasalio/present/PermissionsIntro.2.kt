/*
 * The settings screens the permission cards fall back to: split from PermissionsIntro.kt, whose
 * other parts are not joined yet, for the voice input's permission path.
 */
package ir.brasalio.present

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Exact alarms and battery have their own system request screens, scoped to this package. Every
 * other permission lands on the app's details page.
 */
private fun settingsIntent(context: Context, permission: AppPermission): Intent {
    val pkg = Uri.parse("package:${context.packageName}")
    return when (permission) {
        AppPermission.ExactAlarms -> Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
        AppPermission.Battery -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
        else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
    }
}

/**
 * The fallback is built before the attempt, so it is ready if the specific intent fails.
 */
internal fun openSettings(context: Context, permission: AppPermission) {
    val fallback = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    )
    // If the specific screen cannot be started, for example when no activity handles the action,
    // the app details page is tried instead. A second failure is swallowed, so the tap does
    // nothing.
    runCatching { context.startActivity(settingsIntent(context, permission)) }
        .onFailure { runCatching { context.startActivity(fallback) } }
}
