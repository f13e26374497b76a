// Stand-ins for the Firestore client's own (obfuscated) classes that the adapter builds: p_2 is a
// document reference, r_2 a document snapshot, i0_2 a query, k0_2 a query snapshot.
package com.google.firebase.firestore

import model.DocumentRecord
import transactions.SnapshotView

class p_2(@JvmField val a: String, @JvmField val b: FirebaseFirestore)

class r_2(
    @JvmField val b: FirebaseFirestore,
    @JvmField val a: String,
    @JvmField val document: DocumentRecord?,
    @JvmField val isFromCache: Boolean,
    @JvmField val hasPendingWrites: Boolean,
)

class i0_2(@JvmField val a: Any, @JvmField val b: FirebaseFirestore)

class k0_2(@JvmField val query: i0_2, @JvmField val view: SnapshotView, @JvmField val firestore: FirebaseFirestore)
