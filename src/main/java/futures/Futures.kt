package futures

import concurrent.PendingResult

fun interface FutureResolver {
    /** Keeps the completer for later and returns what the future stands for. */
    fun attachCompleter(completer: Completer): Any
}

class Completer(@JvmField val future: PendingResult) {
    fun set(value: Any?) = future.complete(value, null, false)

    fun setException(failure: Throwable) = future.complete(null, failure, false)

    fun setCancelled() = future.complete(null, null, true)
}
