// Stand-ins for the Firestore client's reference, query and snapshot classes that the adapter
// builds.
package com.google.firebase.firestore

import model.DocumentRecord
import transactions.SnapshotView

class DocumentReference(@JvmField val key: String, @JvmField val firestore: FirebaseFirestore)

class DocumentSnapshot(
    @JvmField val firestore: FirebaseFirestore,
    @JvmField val key: String,
    @JvmField val document: DocumentRecord?,
    @JvmField val isFromCache: Boolean,
    @JvmField val hasPendingWrites: Boolean,
)

class Query(@JvmField val query: Any, @JvmField val firestore: FirebaseFirestore)

class QuerySnapshot(@JvmField val query: Query, @JvmField val view: SnapshotView, @JvmField val firestore: FirebaseFirestore)
