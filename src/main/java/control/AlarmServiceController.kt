package control

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import de.obvevo.campus.obvevo_campus.CampusAlarmForegroundService
import helpers.NotificationChannelHelper
import utils.AlarmNotifier

// Starts and stops the alarm service for the push receiver and the alarm screen.
object AlarmServiceController {
    private val EXTRAS = listOf(
        "title", "message", "einsatzIndikation", "notfallort", "companyId", "einsatzId", "rawSound", "soundFileUri",
    )

    fun start(context: Context, data: Map<String, String>) {
        // The service treats id 0 as "no alarm" and compares ids to spot a repeated push, so a push
        // without its own id gets one derived from the Einsatz, never 0.
        val notificationId = data["notificationId"]?.trim()?.toIntOrNull()
            ?: (data["einsatzId"]?.trim().orEmpty().hashCode() and 0x7fffffff)
        val intent = Intent(context, CampusAlarmForegroundService::class.java)
            .putExtra("notificationId", if (notificationId == 0) 1 else notificationId)
        for (key in EXTRAS) data[key]?.let { intent.putExtra(key, it) }
        ContextCompat.startForegroundService(context, intent)
    }

    fun stopAndClearAll(context: Context) {
        context.startService(
            Intent(context, CampusAlarmForegroundService::class.java).setAction("de.obvevo.campus.alarm.STOP"),
        )
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (sbn in nm.activeNotifications.orEmpty()) {
            val channel = sbn.notification.channelId
            if (channel == NotificationChannelHelper.ALARM_CHANNEL_ID || channel == AlarmNotifier.CHANNEL_ID) {
                nm.cancel(sbn.tag, sbn.id)
            }
        }
    }
}
