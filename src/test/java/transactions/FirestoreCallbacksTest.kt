/*
 * Tests DispatchAdapter's continuations by passing them tasks that have already finished, built
 * with Tasks.forResult and Tasks.forException. Each adapter is made from a target and an integer:
 * 7 with a PendingTransaction, 19 with a RemoteCaller, 28 with a DocumentReference and 0 with a
 * Query. Each case checks what then() returns or throws, and the side effects it leaves on the
 * target.
 */
package transactions

import app.dispatch.DispatchAdapter
import auth.AuthCredentialsProvider
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreException.Code
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import model.DocumentRecord
import model.DocumentRecord.Type
import model.RecordVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import proto.ResultSnapshot
import proto.ResultSnapshot.Result
import proto.ResultSnapshot.Timestamp
import remote.RemoteCaller

// The Firestore client's continuations as the client runs them, on real tasks.
class FirestoreCallbacksTest {
    /**
     * Wraps a value in a task that has already succeeded, so then() can read its result at once.
     */
    private fun ok(value: Any?): Task<Any?> = Tasks.forResult(value)

    /**
     * The message is arbitrary; the tests only check the status code and the identity of the
     * exception.
     */
    private fun failed(code: Code): Task<Any?> = Tasks.forException(FirebaseFirestoreException("x", code))

    private fun doc(key: String, version: RecordVersion, type: Type = Type.FOUND, mutated: Boolean = false) =
        DocumentRecord(key, version, type, localMutations = mutated)

    private val v1 = RecordVersion(1, 0)

    @Test
    fun transactionReadsRecordFirstVersions() {
        val tx = PendingTransaction()
        val task = ok(listOf(doc("a", v1), doc("b", RecordVersion.NONE, Type.NO_DOCUMENT)))
        // The transaction continuation hands back the very task it was given and records each
        // document's version in the transaction.
        assertSame(task, DispatchAdapter(tx, 7).then(task))
        // A NO_DOCUMENT record is still recorded, under RecordVersion.NONE.
        assertEquals(mapOf("a" to v1, "b" to RecordVersion.NONE), tx.readVersions)
    }

    @Test
    fun transactionRereadsAndFailures() {
        val tx = PendingTransaction()
        val read = DispatchAdapter(tx, 7)
        read.then(ok(listOf(doc("a", v1))))
        // Equal by value is the same version.
        read.then(ok(listOf(doc("a", RecordVersion(1, 0)))))
        val e = assertThrows(FirebaseFirestoreException::class.java) {
            // "a" was first read at v1, so reading it again as missing (NONE) is a version
            // mismatch and gives ABORTED.
            read.then(ok(listOf(doc("a", RecordVersion.NONE, Type.NO_DOCUMENT))))
        }
        assertEquals(Code.ABORTED, e.code)
        val failed = failed(Code.ABORTED)
        // A failed task passes through unchanged, without throwing.
        assertSame(failed, read.then(failed))
        // A record of type UNKNOWN is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { read.then(ok(listOf(doc("c", v1, Type.UNKNOWN)))) }
        // The rejected rereads and the UNKNOWN "c" leave the recorded versions as they were after
        // the first read.
        assertEquals(mapOf("a" to v1), tx.readVersions)
    }

    @Test
    fun lookupDecodesAllWithReadTime() {
        val snapshot = ResultSnapshot(
            Timestamp(5, 6),
            listOf(Result("b", mapOf("x" to 1), Timestamp(3, 0)), Result("a", null, null)),
        )
        val docs = DispatchAdapter(RemoteCaller(AuthCredentialsProvider()), 19).then(ok(snapshot)) as List<*>
        val found = docs[0] as DocumentRecord
        val missing = docs[1] as DocumentRecord
        assertEquals(listOf("b", true, RecordVersion(3, 0), mapOf("x" to 1)),
            listOf(found.key, found.isFoundDocument(), found.version, found.fields))
        // A result with null fields and a null timestamp decodes to a no-document record at
        // RecordVersion.NONE.
        assertEquals(listOf("a", true, RecordVersion.NONE), listOf(missing.key, missing.isNoDocument(), missing.version))
        // Every record takes the snapshot's read time (5, 6), not its own update time, such as (3,
        // 0) for "b".
        assertEquals(listOf(RecordVersion(5, 6)), docs.map { (it as DocumentRecord).readTime }.distinct())
    }

    @Test
    fun lookupFailureInvalidatesOnlyOnUnauthenticated() {
        val credentials = AuthCredentialsProvider()
        val lookup = DispatchAdapter(RemoteCaller(credentials), 19)
        val aborted = failed(Code.ABORTED)
        // The lookup rethrows the task's own exception object.
        assertSame(aborted.exception, assertThrows(Exception::class.java) { lookup.then(aborted) })
        // ABORTED leaves the credentials untouched; only UNAUTHENTICATED sets forceRefresh.
        assertFalse(credentials.forceRefresh)
        val unauthenticated = failed(Code.UNAUTHENTICATED)
        assertSame(unauthenticated.exception, assertThrows(Exception::class.java) { lookup.then(unauthenticated) })
        assertTrue(credentials.forceRefresh)
    }

    @Test
    fun documentReadGivesCachedSnapshot() {
        val firestore = FirebaseFirestore()
        val read = DispatchAdapter(DocumentReference("rooms/1", firestore), 28)
        val document = doc("rooms/1", v1, mutated = true)
        val snap = read.then(ok(document)) as DocumentSnapshot
        // The snapshot is always marked as from the cache, and hasPendingWrites follows the
        // record's localMutations flag.
        assertEquals(listOf(firestore, "rooms/1", document, true, true),
            listOf(snap.firestore, snap.key, snap.document, snap.isFromCache, snap.hasPendingWrites))
        assertFalse((read.then(ok(doc("rooms/1", v1))) as DocumentSnapshot).hasPendingWrites)
        // A null result still gives a snapshot, without pending writes.
        assertFalse((read.then(ok(null)) as DocumentSnapshot).hasPendingWrites)
    }

    @Test
    fun queryReadGivesQuerySnapshot() {
        val firestore = FirebaseFirestore()
        val view = SnapshotView(listOf(doc("a", v1)))
        // The view is placed in the QuerySnapshot as given, beside the query's target and its
        // firestore.
        val snap = DispatchAdapter(Query("rooms", firestore), 0).then(ok(view)) as QuerySnapshot
        assertEquals(listOf("rooms", firestore, view, firestore),
            listOf(snap.query.query, snap.query.firestore, snap.view, snap.firestore))
    }
}
