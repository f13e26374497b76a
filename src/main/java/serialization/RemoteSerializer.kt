/*
 * Turns a batch lookup result into a DocumentRecord and maps the all-zero timestamp to
 * RecordVersion.NONE.
 */
package serialization

import model.DocumentRecord
import model.RecordVersion
import proto.ResultSnapshot

object RemoteSerializer {
    /**
     * Example: (0, 0) yields NONE and (5, 0) yields RecordVersion(5, 0).
     */
    fun decodeVersion(time: ResultSnapshot.Timestamp): RecordVersion =
        if (time.seconds == 0L && time.nanos == 0) RecordVersion.NONE else RecordVersion(time.seconds, time.nanos)

    fun decodeDocument(result: ResultSnapshot.Result, readTime: RecordVersion): DocumentRecord {
        val updateTime = result.updateTime
        // A FOUND record needs both fields and an update time; if either is missing, the result
        // becomes NO_DOCUMENT with version NONE and still carries the snapshot's read time.
        return if (result.fields != null && updateTime != null) {
            DocumentRecord(result.name, decodeVersion(updateTime), DocumentRecord.Type.FOUND, readTime, result.fields)
        } else {
            DocumentRecord(result.name, RecordVersion.NONE, DocumentRecord.Type.NO_DOCUMENT, readTime)
        }
    }
}
