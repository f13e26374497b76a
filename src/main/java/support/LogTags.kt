/*
 * Logging helpers that prefix tags with TRuntime.; debug formats its message only when that tag is
 * loggable at DEBUG.
 */
package support

import android.util.Log

object LogTags {
    fun getTag(name: String) = "TRuntime.$name"

    fun error(e: Throwable, name: String, msg: String) {
        Log.e(getTag(name), msg, e)
    }

    fun debug(name: String, format: String, arg: Any?) {
        val tag = getTag(name)
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, String.format(format, arg))
    }
}
