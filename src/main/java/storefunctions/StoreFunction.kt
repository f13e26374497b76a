/*
 * A cursor callback that fills a MetricsBuilder from the dropped-event rows and the stored upload
 * time, then returns the built result.
 */
package storefunctions

import android.database.Cursor
import builders.MetricsBuilder
import metrics.DropReason
import metrics.DroppedEvents
import metrics.LogSourceMetrics
import store.EventStore

// Reads the log_event_dropped rows (log_source, reason, events_dropped_count) into the builder,
// grouped by log source, with the window since the last metrics upload.
class StoreFunction(
    private val store: EventStore,
    private val droppedBySource: MutableMap<Any?, Any?>,
    private val builder: MetricsBuilder,
    private val kind: Int,
) : (Cursor) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            // getOrPut keeps one list per source, so rows for the same source collect in that list
            // whatever their order.
            val dropped = droppedBySource.getOrPut(cursor.getString(0)) { ArrayList<DroppedEvents>() } as MutableList<DroppedEvents>
            // An ordinal with no matching DropReason, for example 99, becomes REASON_UNKNOWN
            // instead of throwing.
            val reason = DropReason.entries.getOrElse(cursor.getInt(1)) { DropReason.REASON_UNKNOWN }
            dropped.add(DroppedEvents(cursor.getLong(2), reason))
        }
        // Every entry in droppedBySource is added, including any that were already in the map
        // before this call.
        for ((source, dropped) in droppedBySource) {
            builder.logSourceMetrics.add(LogSourceMetrics(source as String, dropped as List<DroppedEvents>))
        }
        val lastUpload = store.getDatabase()
            .compileStatement("SELECT last_metrics_upload_ms FROM global_log_event_state")
            .simpleQueryForLong()
        // The window runs from the stored last-upload stamp to the clock's current time, both in
        // milliseconds.
        builder.window = lastUpload..store.clock.getTime()
        return builder.build()
    }
}
