/*
 * Receives the raw push broadcast, copies its string extras minus transport-internal keys into an
 * ordered map, and acts on the type field. alarm_release stops and clears every alarm, alarm
 * starts the alarm service with the map, and anything else is ignored. Errors from the controller
 * are only logged.
 */
package de.obvevo.campus.obvevo_campus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import control.AlarmServiceController
import helpers.ErrorLogger
import java.util.LinkedHashMap

/**
 * Nativer FCM-Empfaenger fuer Alarm-Pushes.
 *
 * Der Alarm wird **sofort** hier gestartet; `alarm_release` stoppt ihn.
 */
class CampusAlarmPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return

        // Nutzdaten ohne FCM-interne Schluessel uebernehmen.
        val data = LinkedHashMap<String, String>()
        // Only string-valued extras are kept. Keys starting with google. or gcm., and the from,
        // collapse_key and message_type entries, are dropped.
        for (key in extras.keySet()) {
            val value = extras.getString(key) ?: continue
            if (key.startsWith("google.") || key.startsWith("gcm.")) continue
            when (key) {
                "from", "collapse_key", "message_type" -> continue
                else -> data[key] = value
            }
        }

        val type = data["type"]?.trim()
        if (type == "alarm_release") {
            try {
                AlarmServiceController.stopAndClearAll(context)
            } catch (e: Exception) {
                ErrorLogger.log("Alarm-Stopp: ", e.message, "SampleApp.AlarmPush")
            }
            return
        }
        if (type != "alarm") return
        // An alarm with alarmNonCritical set to "1" starts no service here.
        if (data["alarmNonCritical"]?.trim() == "1") return

        try {
            AlarmServiceController.start(context, data)
            Log.i(
                "SampleApp.AlarmPush",
                "Alarm-Dienst sofort gestartet einsatz=${data["einsatzId"]}",
            )
        } catch (e: Exception) {
            ErrorLogger.log("Alarm-Start: ", e.message, "SampleApp.AlarmPush")
        }
    }
}
