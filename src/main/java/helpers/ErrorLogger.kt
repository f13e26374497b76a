package helpers

import android.util.Log

object ErrorLogger {
    fun log(prefix: String, message: String?, tag: String) {
        Log.e(tag, prefix + message)
    }
}
