package support

import android.content.Context
import android.media.AudioManager

object RingerProbe {
    // Switching to silent needs notification policy access on newer Android; the probe tries it and
    // always puts the user's ringer mode back.
    fun probe(context: Context): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val before = am.ringerMode
        return try {
            am.ringerMode = AudioManager.RINGER_MODE_SILENT
            val silenced = am.ringerMode == AudioManager.RINGER_MODE_SILENT
            am.ringerMode = before
            silenced && am.ringerMode == before
        } catch (e: SecurityException) {
            false
        }
    }
}
