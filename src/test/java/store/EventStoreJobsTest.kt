/*
 * Runs DispatchAdapter's event-store maintenance kinds over an EventStore backed by Robolectric's
 * SQLite. Time comes from the mutable now, which the store reads through a lambda, so a test moves
 * the clock by assignment. Tests seed the events, log_event_dropped and global_log_event_state
 * tables with raw inserts and check them with raw queries.
 */
package store

import android.content.ContentValues
import app.dispatch.DispatchAdapter
import metrics.ClientMetrics
import metrics.DropReason.MESSAGE_TOO_OLD
import metrics.DropReason.REASON_UNKNOWN
import metrics.DroppedEvents
import metrics.LogSourceMetrics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scheduling.Uploader
import scheduling.WorkInitializer

// The event-store maintenance kinds of DispatchAdapter.execute on a real SQLite store.
@RunWith(RobolectricTestRunner::class)
class EventStoreJobsTest {
    private var now = 1000L
    private val store = EventStore(RuntimeEnvironment.getApplication(), { now }, EventStore.Config(1000))
    private val db = store.getDatabase()

    private fun insert(table: String, vararg values: Pair<String, Any>) =
        db.insertOrThrow(table, null, ContentValues().apply { values.forEach { (k, v) -> put(k, v.toString()) } })

    private fun event(transport: String, ts: Long) = insert("events", "transport_name" to transport, "timestamp_ms" to ts)

    private fun dropped(source: String, reason: Int, count: Int) =
        insert("log_event_dropped", "log_source" to source, "reason" to reason, "events_dropped_count" to count)

    /**
     * Each row becomes its columns joined with ", ", for example "t2, 4000".
     */
    private fun rows(sql: String) = db.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString { c.getString(it) } else null }.toList()
    }

    @Test
    fun metricsGroupDroppedRowsBySourceSinceLastUpload() {
        dropped("a", 0, 5)
        dropped("a", 1, 3)
        dropped("b", 1, 2)
        now = 5000
        val metrics = DispatchAdapter(store, 11).execute() as ClientMetrics
        // No upload has been stamped yet; the window runs from 1000 to the current clock, 5000.
        assertEquals(1000L..5000L, metrics.window)
        assertEquals(
            setOf(
                LogSourceMetrics("a", listOf(DroppedEvents(5, REASON_UNKNOWN), DroppedEvents(3, MESSAGE_TOO_OLD))),
                LogSourceMetrics("b", listOf(DroppedEvents(2, MESSAGE_TOO_OLD))),
            ),
            metrics.logSourceMetrics.toSet(),
        )
    }

    @Test
    fun cleanUpDropsOldEventsAsTooOld() {
        now = 5000
        // Cutoff 4000: only strictly older events go; t1's existing count is added to.
        dropped("t1", 1, 5)
        event("t1", 3999)
        event("t1", 100)
        event("t2", 3000)
        event("t2", 4000)
        // The three events at 3999, 100 and 3000 are removed and counted; the one at 4000 stays.
        assertEquals(3, DispatchAdapter(store, 12).execute())
        assertEquals(listOf("t2, 4000"), rows("SELECT transport_name, timestamp_ms FROM events"))
        // t1's count grows from 5 by its 2 removed events to 7; t2 gets a new row with reason 1
        // and count 1.
        assertEquals(listOf("t1, 1, 7", "t2, 1, 1"), rows("SELECT * FROM log_event_dropped ORDER BY log_source"))
    }

    @Test
    fun metricsUploadClearsDropsAndStampsTime() {
        dropped("a", 1, 3)
        now = 7000
        DispatchAdapter(Uploader(store), 13).execute()
        assertEquals(listOf<String>(), rows("SELECT * FROM log_event_dropped"))
        // The upload empties the drop table and records the clock value 7000 as the single global
        // state row.
        assertEquals(listOf("7000"), rows("SELECT * FROM global_log_event_state"))
    }

    @Test
    fun initializerSchedulesEachPendingTransportOnce() {
        event("t1", 1)
        event("t1", 2)
        event("t2", 3)
        val scheduled = ArrayList<String>()
        // The scheduler callback records the transport, attempt number and force flag of each
        // call.
        val initializer = WorkInitializer(store) { c, attempt, force -> scheduled.add("${c.transportName} $attempt $force") }
        DispatchAdapter(initializer, 0).execute()
        // t1 has two events but is scheduled once, with attempt 1 and no force; sorting makes the
        // order irrelevant.
        assertEquals(listOf("t1 1 false", "t2 1 false"), scheduled.sorted())
    }
}
