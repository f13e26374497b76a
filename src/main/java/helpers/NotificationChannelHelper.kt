package helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color

// The alarm channel's settings. Its sound is silent because the service's MediaPlayer rings on the
// alarm stream; the channel only has to get the banner through the lock screen and DND.
object NotificationChannelHelper {
    const val ALARM_CHANNEL_ID = "campus_alarm_fs_v2"

    fun getAlarmChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(ALARM_CHANNEL_ID)

    fun deleteAlarmChannel(nm: NotificationManager) = nm.deleteNotificationChannel(ALARM_CHANNEL_ID)

    fun newAlarmChannel(name: String) = NotificationChannel(ALARM_CHANNEL_ID, name, NotificationManager.IMPORTANCE_MAX)

    fun configureAlarmChannel(channel: NotificationChannel) {
        channel.setSound(null, null)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(0, 800, 400, 800)
    }

    fun applyAlarmChannelOptions(channel: NotificationChannel) {
        // Takes effect only with notification policy access; AlarmNotificationChannels re-applies
        // it once access is granted.
        channel.setBypassDnd(true)
        channel.enableLights(true)
        channel.lightColor = Color.RED
    }

    fun applyAlarmChannelOptionsApi29(channel: NotificationChannel) {
        // A bubble would hide the full-screen alarm.
        channel.setAllowBubbles(false)
    }
}
