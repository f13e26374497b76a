package futuresupport

import concurrent.PendingResult
import futures.Completer
import futures.FutureResolver

object FutureBuilder {
    fun getFuture(resolver: FutureResolver): PendingResult {
        val future = PendingResult()
        val completer = Completer(future)
        try {
            future.description = resolver.attachCompleter(completer)
        } catch (e: Exception) {
            completer.setException(e)
        }
        return future
    }
}
