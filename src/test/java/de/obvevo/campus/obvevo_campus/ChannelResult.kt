package de.obvevo.campus.obvevo_campus

import io.flutter.plugin.common.MethodChannel

// Records the one answer a method call gives, as the Dart side would receive it.
class ChannelResult : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        notImplemented = true
    }
}
