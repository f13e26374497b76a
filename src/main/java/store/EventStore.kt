/*
 * Opens the SQLite event store and creates its three tables on first open. It offers a counter for
 * dropped events and a transaction wrapper that other callbacks run their queries through. The
 * clock stamps the first metrics-upload time.
 */
package store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason

// The log transport's event store: events waiting for upload, and counts of events dropped
// unsent, per log source and reason, for the next metrics upload.
class EventStore(
    context: Context,
    @JvmField val clock: Clock,
    @JvmField val config: Config,
) : SQLiteOpenHelper(context, "campus_events.db", null, 1) {
    fun interface Clock {
        fun getTime(): Long
    }

    class Config(@JvmField val eventCleanUpAgeMs: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        /**
         * The composite primary key allows only one row per log source and reason, and
         * recordDroppedEvents relies on that to add to an existing count.
         */
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
        )
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        /**
         * The state table holds a single row, seeded with the creation time, so the first metrics
         * window starts when the database was created.
         */
        db.execSQL("INSERT INTO global_log_event_state (last_metrics_upload_ms) VALUES (?)", arrayOf(clock.getTime()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    /**
     * Tries an UPDATE first and inserts a row with count as its start only when no row matched.
     * Example: calls with 3 and then 2 for the same source and reason leave a count of 5.
     */
    fun recordDroppedEvents(count: Int, reason: DropReason, transportName: String) {
        val db = getDatabase()
        val update = db.compileStatement(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
        )
        update.bindLong(1, count.toLong())
        update.bindString(2, transportName)
        update.bindLong(3, reason.ordinal.toLong())
        if (update.executeUpdateDelete() == 0) {
            val row = ContentValues()
            row.put("log_source", transportName)
            row.put("reason", reason.ordinal)
            row.put("events_dropped_count", count)
            db.insertOrThrow("log_event_dropped", null, row)
        }
    }

    /**
     * Returns fn's result after committing. If fn throws, setTransactionSuccessful is skipped, so
     * endTransaction rolls back and the exception propagates.
     */
    fun inTransaction(fn: (SQLiteDatabase) -> Any?): Any? {
        val db = getDatabase()
        db.beginTransaction()
        try {
            val result = fn(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * Closes the cursor after fn returns or throws.
         */
        fun tryWithCursor(cursor: Cursor, fn: (Cursor) -> Any?): Any? = cursor.use { fn(it) }
    }
}
