package de.obvevo.campus.obvevo_campus

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The app's start under Robolectric: Android launches MainActivity, whose engine registers the
// method channel; the channel then answers as Dart would be answered.
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchedMainActivityAnswersOnItsChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val result = ChannelResult()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send(MainActivity.CHANNEL, MethodCall("getVersionCode", null), result)
        assertEquals(1, result.value)
    }
}
