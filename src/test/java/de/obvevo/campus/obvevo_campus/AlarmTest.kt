/*
 * Tests the alarm path end to end under Robolectric. Each test broadcasts a push Intent to
 * CampusAlarmPushReceiver, takes the service-start Intent that the receiver produced from the
 * shadow application, and hands it to a CampusAlarmForegroundService run through a
 * ServiceController. Later startCommand calls on the same controller, with rising startIds, stand
 * for repeated, release and stop requests. The playing tone is read from the service's private
 * player field, and every MediaPlayer created is collected through a ShadowMediaPlayer listener.
 * The swipe test opens CampusAlarmActivity from the Intent the service started and moves the main
 * looper forward to run delayed work.
 */
package de.obvevo.campus.obvevo_campus

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

// The alarm from its real start: a push broadcast to the receiver, the service started with the
// Intent the receiver's controller sent, and the alarm screen opened by the full-screen intent.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NotificationPlatform::class])
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Collects every MediaPlayer the shadow creates during a test, so a test can assert that none
     * was made.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        // Each shadow player reports 60 s of media and no preparation delay, so the service can
        // prepare and loop without a real data source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // The alarm stream starts at 2, so tests can see it raised to the maximum and later
        // restored to exactly this value.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
    }

    /**
     * Sends an explicit broadcast with the push receive action to the receiver, then idles the
     * main looper so the receiver has run before the test reads what it started.
     */
    private fun push(vararg extras: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
            .setComponent(ComponentName(app, CampusAlarmPushReceiver::class.java))
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Extras in more are added last, so a repeated key such as title replaces the default, because
     * a later putExtra overwrites an earlier one.
     */
    private fun alarmPush(einsatzId: String, vararg more: Pair<String, String>) = push(
        "type" to "alarm", "einsatzId" to einsatzId, "title" to "Brand", "message" to "Halle 3",
        "einsatzIndikation" to "B2", "notfallort" to "Campus Nord", "companyId" to "c1",
        "from" to "sender", "google.x" to "1", "collapse_key" to "k", *more,
    )

    /**
     * Pops the next recorded start request; each call consumes one, so a second call returns null
     * unless another start happened.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    /**
     * Reads the service's private player field by reflection; it is null when no tone is held.
     */
    private fun player(service: CampusAlarmForegroundService) =
        CampusAlarmForegroundService::class.java.getDeclaredField("player").apply { isAccessible = true }.get(service) as MediaPlayer?

    @Test
    fun alarmPushRaisesTheAlarm() {
        alarmPush("E1")
        val start = startedService()!!
        assertEquals(CampusAlarmForegroundService::class.java.name, start.component!!.className)
        assertEquals("Halle 3", start.getStringExtra("message"))
        // The push's from, google.x and collapse_key entries must not be forwarded to the service.
        assertFalse(start.hasExtra("from") || start.hasExtra("google.x") || start.hasExtra("collapse_key"))
        val controller = Robolectric.buildService(CampusAlarmForegroundService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()

        val channel = nm.getNotificationChannel("campus_alarm_fs_v2")
        assertEquals(NotificationManager.IMPORTANCE_MAX, channel.importance)
        assertEquals(app.getString(R.string.alarm_channel_name), channel.name)
        assertEquals(app.getString(R.string.alarm_channel_description), channel.description)
        val player = player(service)!!
        assertTrue(player.isPlaying && player.isLooping)
        // The alarm stream went from 2 (set in setUp) to its maximum.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))

        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // savedIntent unwraps the PendingIntent into the activity Intent it would launch.
        val screen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(CampusAlarmActivity::class.java.name, screen.component!!.className)
        assertEquals("Brand" to "Campus Nord", screen.getStringExtra("title") to screen.getStringExtra("notfallort"))
        // The service also starts the alarm screen directly, besides setting the full-screen
        // intent.
        assertEquals(CampusAlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(nm.activeNotifications.any { it.notification.channelId == "campus_alarm_reminder" })
    }

    @Test
    fun repeatedPushKeepsTheAlarmAndANewEinsatzRestartsTheTone() {
        alarmPush("E1")
        val first = startedService()!!
        val controller = Robolectric.buildService(CampusAlarmForegroundService::class.java, first).create().startCommand(0, 1)
        val player = player(controller.get())
        // Both are cleared so that the checks below see only what the repeated start does.
        shadowOf(app).clearNextStartedActivities()
        nm.cancelAll()

        // The same Intent again keeps the same player, opens no screen and posts no reminder.
        controller.withIntent(first).startCommand(0, 2)
        assertSame(player, player(controller.get()))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(nm.activeNotifications.none { it.notification.channelId == "campus_alarm_reminder" })

        // With a rawSound extra added to the same Intent, the service replaces the player.
        controller.withIntent(Intent(first).putExtra("rawSound", "gong")).startCommand(0, 3)
        assertNotSame(player, player(controller.get()))
        // A blank title and an empty message make the notification fall back to the texts checked
        // below.
        alarmPush("E2", "title" to " ", "message" to "")
        controller.withIntent(startedService()).startCommand(0, 4)
        assertNotNull(shadowOf(app).nextStartedActivity)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Alarmierung", notification.extras.getString("android.title"))
        assertEquals("Neuer Einsatz", notification.extras.getString("android.text"))
    }

    @Test
    fun harmlessMistakesStartNoAlarm() {
        // Neither a non-alarm type nor alarmNonCritical set to "1" starts the service.
        push("type" to "chat", "einsatzId" to "E1")
        alarmPush("E1", "alarmNonCritical" to "1")
        assertNull(startedService())

        // A start without an einsatzId, and a null Intent as given on a sticky restart, both make
        // the service stop itself.
        val noId = Robolectric.buildService(CampusAlarmForegroundService::class.java, Intent()).create().startCommand(0, 1)
        assertTrue(shadowOf(noId.get()).isStoppedBySelf)
        val sticky = Robolectric.buildService(CampusAlarmForegroundService::class.java, null).create().startCommand(0, 1)
        assertTrue(shadowOf(sticky.get()).isStoppedBySelf)
        // None of these cases created a MediaPlayer.
        assertTrue(players.isEmpty())
    }

    private fun raiseAlarm(): ServiceController<CampusAlarmForegroundService> {
        alarmPush("E1")
        return Robolectric.buildService(CampusAlarmForegroundService::class.java, startedService()).create().startCommand(0, 1)
    }

    @Test
    fun releasePushEndsTheAlarm() {
        val controller = raiseAlarm()
        val player = player(controller.get())!!
        // The release push also reaches the service through the receiver, delivered here as
        // startId 2.
        push("type" to "alarm_release")
        controller.withIntent(startedService()).startCommand(0, 2)
        assertNull(player(controller.get()))
        assertFalse(player.isPlaying)
        // The volume is back at the 2 set in setUp, the full-screen channel's notifications are
        // gone and the service stopped itself.
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(nm.activeNotifications.none { it.notification.channelId == "campus_alarm_fs_v2" })
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    /**
     * One gesture that shares a single downTime: down at (10, 10), a horizontal move by distance
     * at 50 ms, and up at the same point at 100 ms.
     */
    private fun drag(view: CampusAlarmSwipeAcceptView, distance: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f + distance, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f + distance, 10f, 0))
    }

    @Test
    fun alarmScreenAcceptsASwipePastTheThreshold() {
        val controller = raiseAlarm()
        val screen = Robolectric.buildActivity(CampusAlarmActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = screen.get()
        assertEquals("Brand" to "Halle 3", activity.titleView.text.toString() to activity.messageView.text.toString())
        val swipe = activity.swipeView
        // The label is reached as the first child of the swipe view's first child, so it depends
        // on that layout.
        val label = (swipe.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.widget.TextView
        // The usable drag distance is the view's width less its height; it must be positive,
        // meaning layout gave the view a real size.
        val travel = (swipe.width - swipe.height).toFloat()
        assertTrue(travel > 0)

        // At 70 % of travel nothing is accepted: after a second of looper time the label still
        // reads accept and no service start was recorded.
        drag(swipe, travel * 0.7f)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.campus_alarm_accept), label.text.toString())
        assertNull(startedService())

        // At 80 % the label changes at once, before the looper moves on.
        drag(swipe, travel * 0.8f)
        assertEquals(app.getString(R.string.campus_alarm_accepted), label.text.toString())
        // The activity finishes after a delay of more than 100 ms but no more than 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        assertTrue(activity.isFinishing)
        // Acceptance sends the STOP action to the service; delivering it clears the player.
        val stop = startedService()!!
        assertEquals("de.obvevo.campus.alarm.STOP", stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        assertNull(player(controller.get()))

        // Once accepted, a further full drag starts nothing.
        drag(swipe, travel)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertNull(startedService())
    }
}
