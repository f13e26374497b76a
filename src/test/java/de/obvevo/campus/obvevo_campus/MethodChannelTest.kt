/*
 * Drives MainActivity's method channel the way Flutter does, by sending a MethodCall through the
 * engine's binary messenger and reading the reply from a ChannelResult. The tests cover
 * Do-Not-Disturb access, signing identity and version, APK verification, APK installation, and
 * notification dismissal and alarm launch. The Robolectric shadows set package info, resolvable
 * activities, install permission and DND access, and ArchiveSigners reads an APK's signers with
 * the JDK. JUnit creates a new instance for each test method, so each test gets its own activity
 * and shadow state.
 */
package de.obvevo.campus.obvevo_campus

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

// MainActivity's method channel driven as the Flutter side drives it.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NotificationPlatform::class, ArchiveSigners::class])
class MethodChannelTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * This shadow is where the tests set the package's signing info and version, resolvable
     * intents and install permission.
     */
    private val pm = shadowOf(activity.packageManager)
    private val nm = activity.getSystemService(NotificationManager::class.java)!!

    /**
     * The arguments become a map. The returned ChannelResult holds whatever the handler has
     * answered by the time send returns.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>) = ChannelResult().also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, mapOf(*args)), it)
    }

    /**
     * Reads the value right after send, so it fits only methods that reply before send returns;
     * apkInstallMethods idles the looper first instead.
     */
    private fun answer(method: String, vararg args: Pair<String, Any?>) = call(method, *args).value

    /**
     * Pops the next activity start recorded by the shadow, so each call consumes one.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    // test resources: signed.apk is signed by the certificate signer.der, whose SHA-256 is this.
    private val signerSha = "cb72c812d316b334e634f3ee335d358e2906ad6f82da59ec13daf9426af88dc4"

    /**
     * Replaces this package's signing info with the given certificates, in the given order.
     */
    private fun installSigners(vararg certs: ByteArray) {
        pm.getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(certs.map { c -> Signature(c) }.toTypedArray()) }
    }

    /**
     * Copies a classpath resource into cacheDir. The install test relies on that folder, because
     * its content URI maps it to the FileProvider's cache path.
     */
    private fun resourceFile(name: String) = File(activity.cacheDir, name).also { file ->
        javaClass.getResourceAsStream("/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    @Test
    fun dndMethods() {
        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        assertEquals(false, answer("isNotificationPolicyAccessGranted"))
        assertEquals(true, answer("openNotificationPolicyAccessSettings"))
        // When DND access is missing, the handler first starts the settings class named here.
        assertEquals("com.android.settings.Settings\$ZenAccessSettingsActivity", started()!!.component!!.className)
        // Without that settings screen the public policy access action is used.
        shadowOf(activity.application).checkActivities(true)
        val policy = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        pm.addResolveInfoForIntent(policy, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "P" } })
        assertEquals(true, answer("openNotificationPolicyAccessSettings"))
        assertEquals(policy.action, started()!!.action)

        // The alarm channel was made before access was granted, so it does not bypass DND yet.
        nm.createNotificationChannel(helpers.NotificationChannelHelper.newAlarmChannel("Alarm"))
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        assertEquals(true, answer("isNotificationPolicyAccessGranted"))
        // The shadow applies a channel's bypass flag only on (re)creation while access is granted,
        // so this shows that refresh recreates the channel with bypass requested.
        assertEquals(true, answer("refreshAlarmChannelBypassDnd"))
        assertTrue(nm.getNotificationChannel("campus_alarm_fs_v2").canBypassDnd())

        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // The probe reports success and leaves the ringer mode as it found it.
        assertEquals(true, answer("probeRingerSilentRestore"))
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.ringerMode)
    }

    @Test
    fun identityMethods() {
        // Two signers are installed; the reported hash is that of signer.der, the first one.
        installSigners(javaClass.getResourceAsStream("/signer.der")!!.readBytes(), byteArrayOf(1))
        assertEquals(signerSha, answer("getInstalledSigningCertSha256"))
        // A blank expectation counts as a match.
        assertEquals(true, answer("matchesInstalledSigningCert", "expectedSigningCertSha256" to "  "))
        // Case and surrounding whitespace are ignored.
        assertEquals(true, answer("matchesInstalledSigningCert", "expectedSigningCertSha256" to " ${signerSha.uppercase()} "))
        // Extra leading characters make it a mismatch.
        assertEquals(false, answer("matchesInstalledSigningCert", "expectedSigningCertSha256" to "ab$signerSha"))

        // With 2^32 + 5 as the long version code, the answer is 5, its low 32 bits.
        pm.getInternalMutablePackageInfo(activity.packageName).longVersionCode = (1L shl 32) + 5
        assertEquals(5, answer("getVersionCode"))

        // With no home activity resolvable, the launcher is the empty string.
        assertEquals("", (answer("getDeviceBadgeInfo") as Map<*, *>)["launcher"])
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.launcher"; name = "Home" } }
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        val badge = answer("getDeviceBadgeInfo") as Map<*, *>
        assertEquals("com.example.launcher", badge["launcher"])
        // The badge map has exactly these four keys.
        assertEquals(setOf("launcher", "manufacturer", "brand", "model"), badge.keys)
    }

    @Test
    fun verifyApkForUpdate() {
        val signer = javaClass.getResourceAsStream("/signer.der")!!.readBytes()
        val apk = resourceFile("signed.apk")
        val sha = MainActivity.sha256Of(apk)
        fun verify(vararg args: Pair<String, Any?>) = answer("verifyApkForUpdate", "path" to apk.path, *args)

        // A blank path is an INVALID error, while a path that does not exist gives a missing
        // result.
        assertEquals("INVALID", call("verifyApkForUpdate", "path" to " ").errorCode)
        assertEquals(mapOf("ok" to false, "reason" to "missing"), answer("verifyApkForUpdate", "path" to apk.path + ".gone"))
        // A hash with an extra leading "0" fails with reason sha256.
        assertEquals(mapOf("ok" to false, "reason" to "sha256"), verify("expectedSha256" to "0$sha"))
        // Another installed signer: only a trusted pinned cert with the right hash lets it pass.
        installSigners(byteArrayOf(1, 2, 3))
        val otherSha = activity.installedSigningCertSha256s().single()
        assertEquals(mapOf("ok" to true, "reason" to "sha256_trusted"),
            verify("expectedSha256" to sha.uppercase(), "expectedSigningCertSha256" to otherSha))
        // The same correct hash without a pinned cert fails on the signer mismatch.
        assertEquals(mapOf("ok" to false, "reason" to "signature"), verify("expectedSha256" to sha))
        installSigners(signer)
        assertEquals(mapOf("ok" to true, "reason" to "ok"), verify())
        // Once the signers match, an unrelated pin such as "ab" does not change the result.
        assertEquals(mapOf("ok" to true, "reason" to "ok"), verify("expectedSha256" to sha, "expectedSigningCertSha256" to "ab"))
    }

    @Test
    fun apkInstallMethods() {
        val apk = resourceFile("signed.apk")
        // Without install permission, canInstallApk is false and both install methods refuse
        // without starting an installer.
        pm.setCanRequestPackageInstalls(false)
        assertEquals(false, answer("canInstallApk"))
        val refused = mapOf("ok" to false, "reason" to "need_install_permission")
        assertEquals(refused, answer("installApk", "path" to apk.path))
        assertEquals(refused, answer("launchCachedApkInstall", "path" to apk.path))
        assertEquals(true, answer("openInstallUnknownAppsSettings"))
        val settings = started()!!
        // The settings screen is opened for this package through a package: URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${activity.packageName}", settings.action to settings.dataString)

        pm.setCanRequestPackageInstalls(true)
        // A missing path is an INVALID error, but an empty path for launchCachedApkInstall gives
        // the missing result.
        assertEquals("INVALID", call("installApk").errorCode)
        assertEquals(mapOf("ok" to false, "reason" to "missing"), answer("launchCachedApkInstall", "path" to ""))
        for (method in listOf("installApk", "launchCachedApkInstall")) {
            val result = call(method, "path" to apk.path)
            // These installs answer only after main-looper work, so the looper is idled before the
            // value is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(mapOf("ok" to true, "reason" to "ok"), result.value)
            val installer = started()!!
            assertEquals("application/vnd.android.package-archive", installer.type)
            // The installer gets a content URI from the app's FileProvider for the cacheDir copy,
            // with read permission granted.
            assertEquals("content://${activity.packageName}.fileprovider/cache/signed.apk", installer.dataString)
            assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // Outside the FileProvider's folders the installer cannot be given the file.
        val outside = File.createTempFile("update", ".apk")
        val result = call("launchCachedApkInstall", "path" to outside.path)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("ok" to false, "reason" to "install_failed"), result.value)

        // clearScheduledApkInstall resets the activity's scheduled path to null.
        activity.scheduledApkInstall = apk.path
        assertEquals(true, answer("clearScheduledApkInstall"))
        assertNull(activity.scheduledApkInstall)
    }

    @Test
    fun notificationMethods() {
        fun post(tag: String?, id: Int, channel: String) = nm.notify(tag, id,
            NotificationCompat.Builder(activity, channel).setSmallIcon(R.drawable.ic_alarm_bell).build())
        // chat-1 is posted in both forms the dismissal must catch: untagged with the chat id's
        // hashCode as id, and tagged with id 0.
        post(null, "chat-1".hashCode(), "chat_messages_v3")
        post("chat-1", 0, "chat_messages_v3")
        post("chat-2", 0, "chat_messages_v3")
        post(null, 7, "campus_alarm_fs_v2")
        // The chat id is trimmed. Both chat-1 forms go; chat-2 and the untagged alarm notification
        // remain.
        assertEquals(true, answer("dismissChatNotifications", "chatId" to " chat-1 "))
        assertEquals(setOf("chat-2", null), nm.activeNotifications.map { it.tag }.toSet())
        answer("dismissChatNotifications", "clearAll" to true)
        // clearAll removes the chat notifications and leaves only the alarm notification with id
        // 7.
        assertEquals(listOf(7), nm.activeNotifications.map { it.id })

        assertEquals(true, answer("launchCampusAlarmFullScreen", "notificationId" to 3, "title" to "Brand", "notfallort" to " Nord "))
        val screen = started()!!
        assertEquals(CampusAlarmActivity::class.java.name, screen.component!!.className)
        // A missing message becomes "Neuer Einsatz", notfallort is trimmed, and einsatzId defaults
        // to the empty string.
        assertEquals(listOf(3, "Brand", "Neuer Einsatz", "Nord", ""), listOf(screen.getIntExtra("notificationId", 0),
            screen.getStringExtra("title"), screen.getStringExtra("message"), screen.getStringExtra("notfallort"), screen.getStringExtra("einsatzId")))

        // An unknown method is answered with notImplemented.
        assertTrue(call("noSuchMethod").notImplemented)
    }
}
