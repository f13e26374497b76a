package intents

import android.content.Context
import android.content.Intent
import de.obvevo.campus.obvevo_campus.CampusAlarmActivity

object AlarmIntents {
    fun activityIntent(
        context: Context,
        notificationId: Int,
        title: String,
        message: String,
        companyId: String,
        einsatzId: String,
        indikation: String,
        notfallort: String,
    ): Intent = Intent(context, CampusAlarmActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("notificationId", notificationId)
        .putExtra("title", title)
        .putExtra("message", message)
        .putExtra("companyId", companyId)
        .putExtra("einsatzId", einsatzId)
        .putExtra("einsatzIndikation", indikation)
        .putExtra("notfallort", notfallort)
}
