package outputs

import futures.Completer

// Completes its future when the output surface is closed.
class SurfaceOutputHolder {
    @JvmField var closeCompleter: Completer? = null
}

// A future whose value is set later through its completer.
class PendingValue {
    @JvmField var completer: Completer? = null
}
