// Stand-in for a helper of the flutter_local_notifications plugin, which the alarm service calls
// while it builds the alarm channel. The plugin is not served here; the alarm needs nothing of it.
package com.dexterous.flutterlocalnotifications

import android.app.NotificationChannel

object a_2 {
    @JvmStatic fun r() {}

    @JvmStatic fun s(channel: NotificationChannel) {}
}
