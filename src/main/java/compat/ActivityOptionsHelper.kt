package compat

import android.app.ActivityOptions
import android.os.Build

object ActivityOptionsHelper {
    // From API 34 a PendingIntent sent from the background may start its activity only when the
    // sender opts in.
    fun configure(options: ActivityOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
        }
    }
}
