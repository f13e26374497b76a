package de.obvevo.campus.obvevo_campus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowNotificationManager
import java.util.jar.JarFile

// Platform behaviour that Robolectric leaves out. The user allows full-screen intents, and, as
// Android does, an app with DND policy access sets a channel's DND bypass when it (re)creates it.
@Implements(NotificationManager::class)
class NotificationPlatform : ShadowNotificationManager() {
    @Implementation
    fun canUseFullScreenIntent() = true

    @Implementation
    override fun createNotificationChannel(channel: NotificationChannel) {
        super.createNotificationChannel(channel)
        if (isNotificationPolicyAccessGranted) getNotificationChannel(channel.id).setBypassDnd(channel.canBypassDnd())
    }
}

// The platform's APK signature verifier needs Android's own runtime; here the JDK reads the
// archive's (v1) signers instead, and an archive it cannot read gives null as on Android.
@Implements(className = "android.app.ApplicationPackageManager")
class ArchiveSigners : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
        val certs = JarFile(archiveFilePath, true).use { jar ->
            jar.entries().toList().filter { !it.name.startsWith("META-INF/") }.flatMap { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates.orEmpty().toList()
            }.distinct()
        }
        PackageInfo().apply {
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(certs.map { c -> Signature(c.encoded) }.toTypedArray()) }
        }
    }.getOrNull()
}
