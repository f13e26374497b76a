package futureutil

import concurrent.PendingResult
import futures.Completer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

object ImmediateFuture {
    @JvmField val EMPTY = PendingResult().apply { complete(null, null, false) }
}

object FuturePropagation {
    // Completes the completer as the future completes; cancelling the completer's future is passed
    // back to the source only when asked.
    fun propagate(propagateCancellation: Boolean, future: PendingResult, completer: Completer, executor: Executor) {
        future.addListener(executor) {
            try {
                completer.set(future.get())
            } catch (e: ExecutionException) {
                completer.setException(e.cause ?: e)
            } catch (e: java.util.concurrent.CancellationException) {
                completer.setCancelled()
            }
        }
        if (propagateCancellation) {
            completer.future.addListener(executor) { if (completer.future.isCancelled) future.cancel(false) }
        }
    }
}
