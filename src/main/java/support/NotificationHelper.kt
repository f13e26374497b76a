/*
 * Starts the full-screen alarm activity from a running activity, using the intent AlarmIntents
 * builds from the notification id and the alarm's details.
 */
package support

import android.app.Activity
import intents.AlarmIntents

object NotificationHelper {
    fun launchAlarmFullScreen(
        activity: Activity,
        notificationId: Int,
        title: String,
        message: String,
        companyId: String,
        einsatzId: String,
        indikation: String,
        notfallort: String,
    ) {
        activity.startActivity(
            AlarmIntents.activityIntent(activity, notificationId, title, message, companyId, einsatzId, indikation, notfallort),
        )
    }
}
