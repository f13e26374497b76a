package notifications

import android.app.NotificationManager
import android.content.Context
import de.obvevo.campus.obvevo_campus.R
import helpers.NotificationChannelHelper

object AlarmNotificationChannels {
    // An app cannot change a channel's DND bypass once the channel exists, so after the user has
    // granted policy access the alarm channel is rebuilt with the same settings.
    fun refreshBypassDndFromUi(context: Context, manager: NotificationManager? = null) {
        val nm = manager ?: context.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.isNotificationPolicyAccessGranted) return
        val old = NotificationChannelHelper.getAlarmChannel(nm)
        if (old != null && old.canBypassDnd()) return
        if (old != null) NotificationChannelHelper.deleteAlarmChannel(nm)
        val channel = NotificationChannelHelper.newAlarmChannel(
            old?.name?.toString() ?: context.getString(R.string.alarm_channel_name),
        )
        channel.description = old?.description ?: context.getString(R.string.alarm_channel_description)
        NotificationChannelHelper.configureAlarmChannel(channel)
        NotificationChannelHelper.applyAlarmChannelOptions(channel)
        NotificationChannelHelper.applyAlarmChannelOptionsApi29(channel)
        nm.createNotificationChannel(channel)
    }
}
