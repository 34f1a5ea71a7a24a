/*
 * Hands an alarm to the phone's clock app through its set-alarm intent.
 */
package ir.brasalio.present

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock

internal object Alarms {
    /** An alarm at [time] ("HH:mm") labelled [label]. */
    fun createAlarm(context: Context, label: String, time: String) {
        val (hour, minute) = time.split(':').map { it.trim().toInt() }
        context.startActivity(
            Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minute)
                .putExtra(AlarmClock.EXTRA_MESSAGE, label),
        )
    }
}
