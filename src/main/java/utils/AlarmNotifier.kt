/*
 * Posts a reminder on its own channel. After 30 seconds on the main looper, it posts the reminder
 * again, but only if the original alarm notification is still showing.
 */
package utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import intents.AlarmIntents

// A heads-up reminder beside the ongoing alarm notification, for when the full-screen screen was
// blocked or closed.
object AlarmNotifier {
    const val CHANNEL_ID = "campus_alarm_reminder"
    private const val REPEAT_DELAY_MS = 30_000L

    fun alertReminderTwice(
        context: Context,
        notificationId: Int,
        title: String,
        message: String,
        companyId: String,
        einsatzId: String,
        indikation: String,
        notfallort: String,
    ) {
        val app = context.applicationContext
        val intent = AlarmIntents.activityIntent(app, notificationId, title, message, companyId, einsatzId, indikation, notfallort)
        // The request code equals the reminder id, so a later reminder for the same alarm reuses
        // this PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        val pi = PendingIntent.getActivity(
            app, notificationId + 20, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setAutoCancel removes the reminder when the user taps it and the activity opens.
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(app.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Example: alarm 7 gets reminder id 27. Because the second notify uses the same id, it
        // replaces the first reminder instead of adding a second one.
        val reminderId = notificationId + 20
        nm.notify(reminderId, notification)
        // The second reminder comes only while the alarm is still up.
        Handler(Looper.getMainLooper()).postDelayed({
            // activeNotifications lists only this app's notifications that are showing, so a
            // dismissed or cancelled alarm stops the repeat.
            if (nm.activeNotifications.any { it.id == notificationId }) nm.notify(reminderId, notification)
        }, REPEAT_DELAY_MS)
    }
}
