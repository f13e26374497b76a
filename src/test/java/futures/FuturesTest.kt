/*
 * Tests the futures that FutureBuilder.getFuture makes from DispatchAdapter instances of kinds 22
 * and 26. A PendingResult is completed or cancelled by hand as the source, and failureOf turns a
 * failed get into its cause for comparison.
 */
package futures

import app.dispatch.DispatchAdapter
import concurrent.PendingResult
import futuresupport.FutureBuilder
import futureutil.ImmediateFuture
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import outputs.PendingValue

class FuturesTest {
    /**
     * Wraps any source in a kind-22 adapter; the future's description names the source.
     */
    private fun wrap(source: Any) = FutureBuilder.getFuture(DispatchAdapter(source, 22))

    /**
     * Returns the cause of an ExecutionException, or null if get succeeds; other exceptions
     * propagate.
     */
    private fun failureOf(future: PendingResult) =
        try {
            future.get()
            null
        } catch (e: ExecutionException) {
            e.cause
        }

    @Test
    fun wrappedFutureTakesSourceValue() {
        val source = PendingResult()
        val future = wrap(source)
        assertEquals("nonCancellationPropagating[$source]", future.description)
        assertFalse(future.isDone)
        source.complete("v", null, false)
        assertEquals("v", future.get())
    }

    @Test
    fun wrappedFutureFailsAndCancelsOneWayOnly() {
        val boom = IllegalStateException()
        val failing = PendingResult()
        val failed = wrap(failing)
        failing.complete(null, boom, false)
        assertSame(boom, failureOf(failed))
        // Cancelling the wrapper must leave the source running.
        val source = PendingResult()
        // Cancelling the wrapper succeeds, yet the source stays uncancelled and can still be
        // completed afterwards.
        assertTrue(wrap(source).cancel(false))
        assertFalse(source.isCancelled)
        assertTrue(source.complete("later", null, false))
        // A cancelled source cancels the wrapper; a done one completes it at once.
        val cancelled = PendingResult()
        val follower = wrap(cancelled)
        cancelled.cancel(false)
        assertTrue(follower.isCancelled)
        assertTrue(wrap(ImmediateFuture.EMPTY).isDone)
        // A resolver that throws fails its future instead of the caller.
        assertTrue(failureOf(wrap("not a future")) is ClassCastException)
    }

    @Test
    fun pendingValueCompleterCompletesFuture() {
        val pending = PendingValue()
        val future = FutureBuilder.getFuture(DispatchAdapter(pending, 26))
        // With kind 26 over a PendingValue, the completer's first set wins; a second set returns
        // false and the future keeps 7.
        assertEquals("SettableFuture hashCode: " + pending.hashCode(), future.description)
        assertTrue(pending.completer!!.set(7))
        assertFalse(pending.completer!!.set(8))
        assertEquals(7, future.get())
    }
}
