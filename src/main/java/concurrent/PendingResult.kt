package concurrent

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

// A future completed once, from outside: with a value, a failure or by cancellation. Listeners
// run on their executors as soon as it is done.
class PendingResult : Future<Any?> {
    private val lock = Object()
    private var done = false
    private var cancelled = false
    private var value: Any? = null
    private var failure: Throwable? = null
    private val listeners = ArrayList<Pair<Executor, Runnable>>()

    /** What the future stands for, from its resolver. */
    @JvmField var description: Any? = null

    fun complete(value: Any?, failure: Throwable?, cancelled: Boolean): Boolean {
        val toRun = synchronized(lock) {
            if (done) return false
            this.value = value
            this.failure = failure
            this.cancelled = cancelled
            done = true
            lock.notifyAll()
            ArrayList(listeners).also { listeners.clear() }
        }
        for ((executor, listener) in toRun) executor.execute(listener)
        return true
    }

    fun addListener(executor: Executor, listener: Runnable) {
        synchronized(lock) {
            if (!done) {
                listeners.add(executor to listener)
                return
            }
        }
        executor.execute(listener)
    }

    override fun cancel(mayInterruptIfRunning: Boolean) = complete(null, null, true)

    override fun isCancelled() = synchronized(lock) { cancelled }

    override fun isDone() = synchronized(lock) { done }

    override fun get(): Any? {
        synchronized(lock) { while (!done) lock.wait() }
        return outcome()
    }

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        val end = System.nanoTime() + unit.toNanos(timeout)
        synchronized(lock) {
            while (!done) {
                val left = end - System.nanoTime()
                if (left <= 0) throw TimeoutException()
                TimeUnit.NANOSECONDS.timedWait(lock, left)
            }
        }
        return outcome()
    }

    private fun outcome(): Any? {
        if (cancelled) throw CancellationException()
        failure?.let { throw ExecutionException(it) }
        return value
    }

    override fun toString() = "PendingResult[${description ?: "pending"}]"
}
