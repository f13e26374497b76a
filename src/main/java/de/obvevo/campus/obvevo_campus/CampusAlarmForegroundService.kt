/*
 * Runs the alarm for one Einsatz as a foreground service. Each start command reads the alarm
 * extras from the intent and makes sure the alarm notification channel exists at maximum
 * importance. It then starts an audio boost once, starts a looping MediaPlayer on the alarm stream
 * and posts an ongoing full-screen notification through startForeground. The fields remember the
 * active notification id, Einsatz id and tone, so a repeated start for the same Einsatz with the
 * same tone keeps the running sound and skips the full-screen launch and the reminder. A STOP
 * action or onDestroy tears everything down through stopAlarm.
 */
package de.obvevo.campus.obvevo_campus

import android.app.ActivityOptions
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import channels.NotificationChannelSetup
import com.dexterous.flutterlocalnotifications.a_2
import compat.ActivityOptionsHelper
import helpers.ErrorLogger
import helpers.NotificationChannelHelper
import intents.AlarmIntents
import utils.AlarmNotifier
import utils.AudioBoost

/**
 * Alarm-Ton und Alarm-Banner in einem Foreground-Service.
 *
 * Ton: MediaPlayer + USAGE_ALARM.
 *
 * Banner: Notification mit **Full-Screen-Intent** (CampusAlarmActivity).
 *
 * Tontypen:
 * - soundFileUri -> Sound-Datei per URI
 * - rawSound    -> res/raw-Sound
 * - sonst      -> System-Alarmton
 */
class CampusAlarmForegroundService : Service() {

    /**
     * Id passed to startForeground by the last accepted command; 0 means none, which is also the
     * value that makes onStartCommand stop and stopAlarm skip cancelling.
     */
    private var activeNotificationId = 0
    /**
     * Einsatz id of the current alarm; compared with the incoming id to detect a duplicate push,
     * and reset by stopAlarm so the next command is never a duplicate.
     */
    private var activeEinsatzId = ""
    /**
     * Tone sources of the sound that last started, compared with the incoming extras to decide
     * whether the tone must be restarted.
     */
    private var activeRawSound = ""
    private var activeSoundUri = ""
    /**
     * Looping alarm player, or null when no sound is playing; stopSoundOnly clears the field
     * before releasing the player.
     */
    private var player: MediaPlayer? = null
    /**
     * True after beginBoost ran without throwing, so the boost starts only once across repeated
     * commands and endBoost runs only if a boost was begun.
     */
    private var boostActive = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stopp-Befehl
        if (intent?.action == "de.obvevo.campus.alarm.STOP") {
            // Passing true also cancels the notification. START_NOT_STICKY keeps the system from
            // recreating the stopped service.
            stopAlarm(true)
            stopSelf()
            return START_NOT_STICKY
        }

        // A null intent and a missing or zero notificationId both give 0 here, so a sticky
        // restart, which delivers a null intent, stops the service instead of raising an empty
        // alarm.
        val notificationId = intent?.getIntExtra("notificationId", 0) ?: 0
        if (notificationId == 0) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The intent is already known to be non-null after the id check; the run block only
        // satisfies null-safety.
        val einsatzSoll = intent ?: run {
            stopSelf()
            return START_NOT_STICKY
        }

        // A blank or absent title or message falls back to a German default, so the banner never
        // shows empty text; the other extras stay empty strings when missing.
        val title = einsatzSoll.getStringExtra("title")?.trim().orEmpty()
            .ifEmpty { "Alarmierung" }
        val message = einsatzSoll.getStringExtra("message")?.trim()
            .orEmpty()
            .ifEmpty { "Neuer Einsatz" }
        val indikation = einsatzSoll.getStringExtra("einsatzIndikation")
            ?.trim().orEmpty()
        val notfallort = einsatzSoll.getStringExtra("notfallort")
            ?.trim().orEmpty()
        val companyId =
            einsatzSoll.getStringExtra("companyId")?.trim().orEmpty()
        val einsatzId = einsatzSoll.getStringExtra("einsatzId")
            ?.trim().orEmpty()
        val rawSound =
            einsatzSoll.getStringExtra("rawSound")?.trim().orEmpty()
        val soundFileUri =
            einsatzSoll.getStringExtra("soundFileUri")?.trim().orEmpty()

        // Duplicate only if the Einsatz id is non-empty and both it and the notification id match
        // the previous command. Example: two pushes for einsatz "A" with id 5 give true on the
        // second, while an empty einsatz id never counts as a duplicate. Computed before the
        // fields are overwritten below.
        val gleicherEinsatz = einsatzId.isNotEmpty() &&
            einsatzId == activeEinsatzId &&
            activeNotificationId == notificationId
        // After stopAlarm both remembered values are empty, so an incoming empty raw sound and
        // empty URI count as unchanged.
        val toneChanged = activeRawSound != rawSound || activeSoundUri != soundFileUri
        activeNotificationId = notificationId
        activeEinsatzId = einsatzId

        // Alarm-Kanal pruefen und bei Bedarf anlegen.
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm != null) {
                val existing = NotificationChannelHelper.getAlarmChannel(nm)
                // A channel's importance cannot be raised once it exists, so an alarm channel
                // below IMPORTANCE_MAX is deleted here and rebuilt in the next step.
                if (existing != null && existing.importance < NotificationManager.IMPORTANCE_MAX) {
                    NotificationChannelHelper.deleteAlarmChannel(nm)
                }
                // Checked again after the possible delete; the channel is built only when absent,
                // so an existing max-importance channel keeps its user settings.
                if (NotificationChannelHelper.getAlarmChannel(nm) == null) {
                    a_2.r()
                    val channel = NotificationChannelHelper.newAlarmChannel(getString(R.string.alarm_channel_name))
                    channel.description = getString(R.string.alarm_channel_description)
                    NotificationChannelHelper.configureAlarmChannel(channel)
                    a_2.s(channel)
                    NotificationChannelHelper.applyAlarmChannelOptions(channel)
                    // Options that need API 29 are applied only on those versions.
                    if (sdkInt >= Build.VERSION_CODES.Q) {
                        NotificationChannelHelper.applyAlarmChannelOptionsApi29(channel)
                    }
                    nm.createNotificationChannel(channel)
                }
                NotificationChannelSetup.setup(this, nm)
            }
        }

        // If beginBoost throws, the flag stays false and the next start command tries again.
        if (!boostActive) {
            try {
                (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let {
                    AudioBoost.beginBoost(it, this)
                }
                boostActive = true
            } catch (e: Exception) {
                ErrorLogger.log("beginBoost: ", e.message, "SampleApp.AlarmFGS")
            }
        }

        // The sound is left alone only for the same Einsatz with a player still playing and an
        // unchanged tone. Any other case stops the old player and starts a fresh one; for example,
        // a new Einsatz id or a changed rawSound restarts the tone.
        if (!(gleicherEinsatz && player?.isPlaying == true && !toneChanged)) {
            // The previous player is stopped and released before the next is created, so two
            // players are not kept at once.
            stopSoundOnly()
            // USAGE_ALARM routes playback to the alarm stream, so alarm volume applies rather than
            // media volume.
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            try {
                // prepare is synchronous and may throw; a failure in the data source, prepare or
                // start lands in the catch below.
                player = createAlarmPlayer(audioAttributes, soundFileUri, rawSound).apply {
                    prepare()
                    start()
                }
                // Recorded only once playback has started, feeding the toneChanged check of the
                // next command.
                activeRawSound = rawSound
                activeSoundUri = soundFileUri
                Log.i("SampleApp.AlarmFGS", "MediaPlayer Alarmton gestartet (raw=$rawSound)")
            } catch (e: Exception) {
                ErrorLogger.log("MediaPlayer Alarmton fehlgeschlagen: ", e.message, "SampleApp.AlarmFGS")
                try { player?.release() } catch (_: Exception) {}
                player = null
                try {
                    // Second attempt with the system default alarm tone. If no default exists, or
                    // this also fails, the service continues without sound and still posts the
                    // notification.
                    val fallbackUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    if (fallbackUri != null) {
                        player = MediaPlayer().apply {
                            player = this
                            setAudioAttributes(audioAttributes)
                            isLooping = true
                            setDataSource(this@CampusAlarmForegroundService, fallbackUri)
                            prepare()
                            start()
                        }
                        activeRawSound = rawSound
                        activeSoundUri = soundFileUri
                        Log.i("SampleApp.AlarmFGS", "MediaPlayer Fallback System-Alarmton")
                    }
                } catch (e: Exception) {
                    ErrorLogger.log("MediaPlayer Fallback: ", e.message, "SampleApp.AlarmFGS")
                    try { player?.release() } catch (_: Exception) {}
                    player = null
                }
            }
        }

        // --- Alarm-Banner + Full-Screen ---
        val iconRes = resources.getIdentifier("ic_alarm_bell", "drawable", packageName)
        // getIdentifier returns 0 when the drawable is absent, so the app icon is used instead.
        val smallIconRes = if (iconRes != 0) iconRes else applicationInfo.icon

        // The same activity intent is wrapped twice with request codes id and id + 10, so the
        // content and full-screen PendingIntents stay separate entries.
        val alarmIntent = AlarmIntents.activityIntent(
            this, notificationId, title, message, companyId, einsatzId, indikation, notfallort,
        )
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a reused notification id opens with the current Einsatz data.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val contentPi = PendingIntent.getActivity(this, notificationId, alarmIntent, piFlags)
        val fullScreenPi = PendingIntent.getActivity(this, notificationId + 10, alarmIntent, piFlags)

        val bigText = NotificationCompat.BigTextStyle()
            .bigText(message)
            .setBigContentTitle(title)

        // Repeated commands build the same notification under the same id, so startForeground
        // updates it in place; the audible alarm comes from the MediaPlayer.
        val builder = NotificationCompat.Builder(this, "campus_alarm_fs_v2")
            .setSmallIcon(smallIconRes)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(bigText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)             // Nicht per Swipe wegwischbar.
            .setAutoCancel(false)         // Auch ein Tipp schliesst sie nicht.
            .setOnlyAlertOnce(true)       // Ton/Banner nur beim ersten Einblenden.
            .setContentIntent(contentPi)
            .setFullScreenIntent(fullScreenPi, true)

        val notification = builder.build()

        // Promotes the service to the foreground with this notification, which keeps it and the
        // looping player alive; a repeated call with the same id replaces the shown notification.
        startForeground(notificationId, notification)

        // Full-Screen-Intent nur loesen, wenn kein Duplikat vorliegt.
        if (!gleicherEinsatz) {
            // From API 34 the user can deny full-screen intents; the intent is then not sent here,
            // and only a warning is logged.
            var fullscreenBlocked = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val nm = getSystemService(NotificationManager::class.java)
                if (nm == null || !nm.canUseFullScreenIntent()) {
                    fullscreenBlocked = true
                    Log.w(
                        "SampleApp.AlarmFGS",
                        "Full-Screen-Intent nicht erlaubt – in Android-Einstellungen aktivieren",
                    )
                }
            }
            if (!fullscreenBlocked) {
                // Sends the full-screen PendingIntent directly, so the alarm activity is opened at
                // once.
                notification.fullScreenIntent?.let { fsi ->
                    try {
                        // On API 34 and later the send carries options prepared by
                        // ActivityOptionsHelper. A send failure is only logged, so the sound and
                        // notification stay active.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val options = ActivityOptions.makeBasic()
                            ActivityOptionsHelper.configure(options)
                            fsi.send(options.toBundle())
                        } else {
                            fsi.send()
                        }
                        Log.i("SampleApp.AlarmFGS", "Full-Screen-Intent ausgelöst")
                    } catch (e: Exception) {
                        ErrorLogger.log("Full-Screen-Intent send: ", e.message, "SampleApp.AlarmFGS")
                    }
                }
            }
            // Runs only for a new Einsatz, together with the full-screen launch, so duplicate
            // pushes do not repeat the reminder.
            AlarmNotifier.alertReminderTwice(this, notificationId, title, message, companyId, einsatzId, indikation, notfallort)
        }

        Log.i(
            "SampleApp.AlarmFGS",
            "Alarm-Banner aktiv (MediaPlayer-Ton + Full-Screen): id=$notificationId einsatz=$einsatzId",
        )

        // START_STICKY lets the system recreate the service after it is killed; that restart
        // arrives with a null intent and is stopped by the notificationId check.
        return START_STICKY
    }

    override fun onDestroy() {
        // Releases the sound and ends the boost without cancelling the notification by id.
        stopAlarm(false)
        super.onDestroy()
    }

    /**
     * Full teardown: sound, remembered tone and Einsatz, boost, and optionally the notification.
     * Because activeEinsatzId is cleared, the next start restarts the tone and launches the
     * full-screen intent again.
     */
    private fun stopAlarm(cancelNotification: Boolean) {
        stopSoundOnly()
        activeRawSound = ""
        activeSoundUri = ""
        activeEinsatzId = ""
        if (boostActive) {
            try {
                (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                    ?.let { AudioBoost.endBoost(it, this) }
            } catch (e: Exception) {
                ErrorLogger.log("endBoost: ", e.message, "SampleApp.AlarmFGS")
            }
            boostActive = false
        }
        // Cancels by the remembered id only when one is active, then marks none active.
        if (cancelNotification && activeNotificationId != 0) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(activeNotificationId)
            activeNotificationId = 0
        }
    }

    /**
     * Stoppt nur den Alarm-Ton (MediaPlayer); Boost und Notification bleiben unveraendert.
     */
    private fun stopSoundOnly() {
        // The field is detached first, so it is cleared even if stop or release throws; the two
        // calls are guarded separately so a failing stop still reaches release.
        val mp = player ?: return
        player = null
        try { if (mp.isPlaying) mp.stop() } catch (_: Exception) {}
        try { mp.release() } catch (_: Exception) {}
    }

    /**
     * Builds an unprepared looping player, and the caller prepares and starts it. soundFileUri
     * takes priority over rawSound, and if both are empty the default alarm tone is used. The
     * player is held in the field at once, so the caller's catch releases it if a step fails.
     */
    private fun createAlarmPlayer(
        audioAttributes: AudioAttributes,
        soundFileUri: String,
        rawSound: String,
    ): MediaPlayer {
        return MediaPlayer().apply {
            player = this
            setAudioAttributes(audioAttributes)
            isLooping = true
            when {
                soundFileUri.isNotEmpty() -> {
                    setDataSource(this@CampusAlarmForegroundService, Uri.parse(soundFileUri))
                }

                rawSound.isNotEmpty() -> {
                    // Looks up res/raw by name. For example, rawSound "gong" resolves the raw
                    // resource gong, and an unknown name gives 0, which selects the system alarm
                    // tone.
                    val resId = resources.getIdentifier(rawSound, "raw", packageName)
                    if (resId != 0) {
                        // use closes the descriptor after setDataSource returns; MediaPlayer
                        // allows that, so the later prepare still works.
                        resources.openRawResourceFd(resId).use { afd ->
                            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        }
                    } else {
                        // If the system reports no default alarm URI, the settings alias for the
                        // alarm alert is used.
                        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                            ?: android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI
                        setDataSource(this@CampusAlarmForegroundService, uri)
                    }
                }

                else -> {
                    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        ?: android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI
                    setDataSource(this@CampusAlarmForegroundService, uri)
                }
            }
        }
    }
}
