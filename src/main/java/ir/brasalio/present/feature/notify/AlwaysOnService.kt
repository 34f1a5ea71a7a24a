/*
 * Keeps a foreground notice up only while the always-on pref is set. Each start rereads the pref
 * and then either stops at once or goes to the foreground with the notice from Notifier.alwaysOn,
 * and after that it signals NotifyHost.
 */
package ir.brasalio.present.feature.notify

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps the **always on** notice posted.
 *
 * Stops itself at once when the always-on pref is off; otherwise it goes to the
 * foreground with [Notifier.alwaysOn] and tells the host it has started.
 */
class AlwaysOnService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The pref is the authority: a late start after toggling off does nothing.
        if (!NotifyStore(this).prefs().alwaysOn) { stopSelf(); return START_NOT_STICKY }
        val notice = Notifier.alwaysOn(this)
        // API 34 and up takes an explicit foreground service type in this call, and notification
        // id 7001 is used on both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                Notifier.ALWAYS_ID,
                notice,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(Notifier.ALWAYS_ID, notice)
        }
        NotifyHost.onServiceStarted?.invoke()
        // Sticky, so when the system restarts the service it goes through the pref check again.
        return START_STICKY
    }
}
