package utils

import android.content.Context
import android.media.AudioManager

// The alarm rings at full volume; the user's volume is kept in preferences so endBoost restores it
// even after the process was restarted.
object AudioBoost {
    private const val PREFS = "campus_alarm_boost"
    private const val SAVED_VOLUME = "savedAlarmVolume"

    fun beginBoost(am: AudioManager, context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains(SAVED_VOLUME)) {
            prefs.edit().putInt(SAVED_VOLUME, am.getStreamVolume(AudioManager.STREAM_ALARM)).apply()
        }
        am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
    }

    fun endBoost(am: AudioManager, context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains(SAVED_VOLUME)) return
        am.setStreamVolume(AudioManager.STREAM_ALARM, prefs.getInt(SAVED_VOLUME, 0), 0)
        prefs.edit().remove(SAVED_VOLUME).apply()
    }
}
