/*
 * Reads the events table and returns one SendContext per distinct transport name, in a list, as a
 * database callback that can run inside a transaction.
 */
package queries

import android.database.sqlite.SQLiteDatabase
import contexts.SendContext

// 19: the transports that have events waiting for upload.
class QueryFunction(private val kind: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? {
        // use closes the cursor even if a read throws; with DISTINCT, a transport that has many
        // events appears only once.
        db.rawQuery("SELECT DISTINCT transport_name FROM events", null).use { cursor ->
            val contexts = ArrayList<SendContext>()
            while (cursor.moveToNext()) contexts.add(SendContext(cursor.getString(0)))
            return contexts
        }
    }
}
