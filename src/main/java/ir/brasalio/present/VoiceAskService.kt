/*
 * Asks by voice from the notification: a microphone foreground service that shows the listening
 * notice, records until silence, the 30-second cap or the notice's "done", and hands the WAV to
 * NotifyAsk.sendVoice; "cancel" drops the recording.
 */
package ir.brasalio.present

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import ir.brasalio.present.feature.notify.ASK_ID
import ir.brasalio.present.feature.notify.AskNotice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class VoiceAskService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var recording: Job? = null
    @Volatile private var finish = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DONE -> finish = true
            ACTION_CANCEL -> {
                recording?.cancel()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            else -> if (recording?.isActive != true) listen()
        }
        return START_NOT_STICKY
    }

    private fun listen() {
        finish = false
        val notice = AskNotice.listening(this, action(this, ACTION_DONE), action(this, ACTION_CANCEL))
        startForeground(ASK_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        recording = scope.launch {
            val wav = recordForCard { finish }
            // The notice stays for sendVoice to turn into its Working notice.
            stopForeground(STOP_FOREGROUND_DETACH)
            NotifyAsk.sendVoice(this@VoiceAskService, wav)
            stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_DONE = "present.voice.done"
        private const val ACTION_CANCEL = "present.voice.cancel"

        /** Starts listening; the notification's talk button sends it. */
        fun intent(context: Context): PendingIntent =
            PendingIntent.getForegroundService(
                context, 7_003, Intent(context, VoiceAskService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        private fun action(context: Context, action: String): PendingIntent =
            PendingIntent.getService(
                context, action.hashCode(), Intent(context, VoiceAskService::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
