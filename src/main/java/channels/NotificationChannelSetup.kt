package channels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import utils.AlarmNotifier

// The app's channels beside the alarm channel; existing ones keep the user's settings.
object NotificationChannelSetup {
    fun setup(context: Context, nm: NotificationManager) {
        if (nm.getNotificationChannel("chat_messages_v3") == null) {
            nm.createNotificationChannel(
                NotificationChannel("chat_messages_v3", "Chat-Nachrichten", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        if (nm.getNotificationChannel(AlarmNotifier.CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(AlarmNotifier.CHANNEL_ID, "Alarm-Erinnerung", NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }
}
